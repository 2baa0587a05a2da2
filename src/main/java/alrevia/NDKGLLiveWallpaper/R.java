package alrevia.NDKGLLiveWallpaper;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int heightmap=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int texture=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int description=0x7f040001;
    }
    public static final class xml {
        public static final int wallpaper=0x7f030000;
    }
}
