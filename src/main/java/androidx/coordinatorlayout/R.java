package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int coordinatorLayoutStyle = 2130903370;
        public static int keylines = 2130903661;
        public static int layout_anchor = 2130903673;
        public static int layout_anchorGravity = 2130903674;
        public static int layout_behavior = 2130903675;
        public static int layout_dodgeInsetEdges = 2130903724;
        public static int layout_insetEdge = 2130903734;
        public static int layout_keyline = 2130903735;
        public static int statusBarBackground = 2130904061;
    }

    public static final class id {
        private id() {}

        public static int bottom = 2131230821;
        public static int end = 2131230963;
        public static int left = 2131231073;
        public static int none = 2131231186;
        public static int right = 2131231253;
        public static int start = 2131231315;
        public static int top = 2131231371;
    }

    public static final class style {
        private style() {}

        public static int Widget_Support_CoordinatorLayout = 2131756130;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CoordinatorLayout = { 2130903661, 2130904061 };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = { 16842931, 2130903673, 2130903674, 2130903675, 2130903724, 2130903734, 2130903735 };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }
}
