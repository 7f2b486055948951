package com.amazon.securitysyncclient;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int btnStart=0x7f070000;
        public static final int btnStartService=0x7f070001;
        public static final int txtMessage=0x7f070002;
    }
    public static final class layout {
        public static final int cert_sync_activity_layout=0x7f030000;
    }
    public static final class raw {
        public static final int crlsetflow=0x7f050000;
        public static final int pins=0x7f050001;
        public static final int pinsflow=0x7f050002;
        public static final int publickey=0x7f050003;
        public static final int publickey1=0x7f050004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int message=0x7f060003;
        public static final int start_service_sync=0x7f060002;
        public static final int start_sync=0x7f060001;
    }
    public static final class xml {
        public static final int file_paths=0x7f040000;
    }
}
