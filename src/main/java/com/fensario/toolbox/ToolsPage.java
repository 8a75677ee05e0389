package com.fensario.toolbox;

public class ToolsPage extends BaseActivity {
}
