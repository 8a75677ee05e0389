package com.fensario.toolbox;

public class TokenGeneratorActivity extends BaseActivity {
}
