package com.fensario.toolbox;

public class ProfilePage extends BaseActivity {
}
