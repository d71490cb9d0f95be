package com.rendatix.steamy;

public final class R {
    public static final class array {
        public static final int listFPS=0x7f060001;
        public static final int listSpeed=0x7f060000;
        public static final int listValues=0x7f060002;
        public static final int piclist=0x7f060003;
        public static final int picvalues=0x7f060004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logot=0x7f020001;
        public static final int thumb=0x7f020002;
    }
    public static final class id {
        public static final int ImageView01=0x7f080000;
        public static final int adView=0x7f080002;
        public static final int cont=0x7f080001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int prefview=0x7f030001;
    }
    public static final class raw {
        public static final int ice=0x7f050000;
        public static final int kapl1=0x7f050001;
        public static final int podkapl=0x7f050002;
        public static final int scrb=0x7f050003;
        public static final int scrb2=0x7f050004;
        public static final int scrb3=0x7f050005;
        public static final int scrbsnow=0x7f050006;
        public static final int wall1=0x7f050007;
        public static final int wall2=0x7f050008;
        public static final int wall3=0x7f050009;
        public static final int wall4=0x7f05000a;
        public static final int wall5=0x7f05000b;
    }
    public static final class string {
        public static final int BackMenu=0x7f07001f;
        public static final int BackMenuSum=0x7f070020;
        public static final int Fast=0x7f07001d;
        public static final int FileNotFound=0x7f07000e;
        public static final int Fps=0x7f070004;
        public static final int Fps2=0x7f070005;
        public static final int Hot=0x7f070002;
        public static final int HotSum=0x7f070003;
        public static final int IOException=0x7f07000d;
        public static final int Move=0x7f070006;
        public static final int Move3D=0x7f070008;
        public static final int Move3DSum=0x7f070009;
        public static final int MoveSum=0x7f070007;
        public static final int Normal=0x7f07001c;
        public static final int Slow=0x7f07001b;
        public static final int Speed=0x7f070019;
        public static final int Speed2=0x7f07001a;
        public static final int VeryFast=0x7f07001e;
        public static final int app_name=0x7f070015;
        public static final int ars=0x7f070017;
        public static final int choosePic=0x7f070011;
        public static final int choosePicBut=0x7f070013;
        public static final int choosePicSum=0x7f070012;
        public static final int chooseWall=0x7f070022;
        public static final int contin=0x7f070021;
        public static final int description=0x7f070023;
        public static final int freepic=0x7f070000;
        public static final int freepic2=0x7f070001;
        public static final int frozen_settings=0x7f070018;
        public static final int goToFull=0x7f07000c;
        public static final int hello=0x7f070014;
        public static final int isAds=0x7f07000a;
        public static final int isAdsSum=0x7f07000b;
        public static final int s3D=0x7f07000f;
        public static final int s3DSum=0x7f070010;
        public static final int wallp_name=0x7f070016;
    }
    public static final class xml {
        public static final int frozensettings=0x7f040000;
        public static final int frozenwindow=0x7f040001;
    }
}
