package com.belvonia.directdial;

// Resource ids referenced by this app.
public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_tile = 0x7f010001;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int app_name_customer = 0x7f020001;
        public static final int tile_name = 0x7f020002;
    }
}
