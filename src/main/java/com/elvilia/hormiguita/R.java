package com.elvilia.hormiguita;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int orange_accent = 0x7f05039b;
        public static int primary_blue = 0x7f05039c;
        public static int primary_green = 0x7f05039f;
        public static int progress_background = 0x7f0503a6;
        public static int progress_color = 0x7f0503a7;
        public static int splash_background = 0x7f0503ae;
        public static int status_bar_color = 0x7f0503af;
        public static int white = 0x7f0503b8;
    }

    public static final class drawable {
        private drawable() {}

        public static int hormiguita_logo = 0x7f070089;
        public static int ic_close = 0x7f070093;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070098;
        public static int ic_print = 0x7f0700a1;
        public static int logo_hormiguita = 0x7f0700a4;
        public static int logo_hormiguita_original = 0x7f0700a5;
        public static int splash_icon = 0x7f0700ef;
    }

    public static final class id {
        private id() {}

        public static int fabClosePdf = 0x7f0800bf;
        public static int fabPrintPdf = 0x7f0800c0;
        public static int logoImage = 0x7f0800fd;
        public static int main = 0x7f0800ff;
        public static int progressBar = 0x7f080175;
        public static int progressText = 0x7f080176;
        public static int splashScreen = 0x7f0801ad;
        public static int webView = 0x7f08020a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int close_pdf = 0x7f0f002e;
        public static int print_pdf = 0x7f0f00a7;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Hormiguita = 0x7f100058;
        public static int Theme_Hormiguita = 0x7f100423;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }
}
