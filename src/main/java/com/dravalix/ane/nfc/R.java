package com.dravalix.ane.nfc;

public final class R {
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131361821;
    }
}
