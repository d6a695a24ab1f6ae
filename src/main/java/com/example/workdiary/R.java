package com.example.workdiary;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int task_priorities = 2130903040;
        public static int task_repeats = 2130903041;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int wd_background = 2131100434;
        public static int wd_error = 2131100435;
        public static int wd_outline = 2131100436;
        public static int wd_primary = 2131100437;
        public static int wd_primary_dark = 2131100438;
        public static int wd_secondary = 2131100439;
        public static int wd_stat_blue = 2131100440;
        public static int wd_stat_gray = 2131100441;
        public static int wd_stat_green = 2131100442;
        public static int wd_success = 2131100443;
        public static int wd_surface = 2131100444;
        public static int wd_text = 2131100445;
        public static int wd_text_secondary = 2131100446;
        public static int wd_warning = 2131100447;
        public static int white = 2131100448;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230886;
        public static int ic_launcher_foreground = 2131230887;
    }

    public static final class id {
        private id() {}

        public static int afterAttachmentsBox = 2131296329;
        public static int beforeAttachmentsBox = 2131296348;
        public static int bottomNav = 2131296354;
        public static int btnAddLeave = 2131296364;
        public static int btnAddTask = 2131296365;
        public static int btnAdmin = 2131296366;
        public static int btnBack = 2131296367;
        public static int btnDeleteItems = 2131296368;
        public static int btnDeleteLeave = 2131296369;
        public static int btnDone = 2131296370;
        public static int btnFilterAll = 2131296371;
        public static int btnFilterOverdue = 2131296372;
        public static int btnFilterToday = 2131296373;
        public static int btnForgotPassword = 2131296374;
        public static int btnGoToHistory = 2131296375;
        public static int btnGoToLeaves = 2131296376;
        public static int btnGoToMemos = 2131296377;
        public static int btnGoToShopping = 2131296378;
        public static int btnLeaveBack = 2131296379;
        public static int btnLogin = 2131296380;
        public static int btnLogout = 2131296381;
        public static int btnMap = 2131296382;
        public static int btnMove = 2131296383;
        public static int btnNewTask = 2131296384;
        public static int btnNewTaskPhoto = 2131296385;
        public static int btnPhotoAfter = 2131296386;
        public static int btnPhotoBefore = 2131296387;
        public static int btnPickDate = 2131296388;
        public static int btnPickGPS = 2131296389;
        public static int btnRegister = 2131296390;
        public static int btnRequest = 2131296391;
        public static int btnSendComment = 2131296392;
        public static int btnSetActive = 2131296393;
        public static int btnStart = 2131296394;
        public static int btnStartWork = 2131296395;
        public static int btnToggleOverview = 2131296396;
        public static int btnTomorrow = 2131296397;
        public static int btnWaiting = 2131296398;
        public static int btnWhatNow = 2131296399;
        public static int cbOutdoor = 2131296405;
        public static int cbRequireAfterPhoto = 2131296406;
        public static int cbWeatherAutoMove = 2131296407;
        public static int cbWorkBundle = 2131296408;
        public static int checklistBox = 2131296419;
        public static int commentsBox = 2131296428;
        public static int etChecklist = 2131296488;
        public static int etComment = 2131296489;
        public static int etEmail = 2131296490;
        public static int etLeaveDays = 2131296491;
        public static int etLeaveName = 2131296492;
        public static int etNote = 2131296493;
        public static int etPassword = 2131296494;
        public static int etTask = 2131296495;
        public static int etWorker = 2131296496;
        public static int filterBar = 2131296505;
        public static int headerArea = 2131296526;
        public static int historyBox = 2131296530;
        public static int legacyAttachmentsBox = 2131296558;
        public static int loginCard = 2131296565;
        public static int rvHistoryTasks = 2131296693;
        public static int rvLeaves = 2131296694;
        public static int rvTasks = 2131296695;
        public static int spPriority = 2131296734;
        public static int spRepeat = 2131296735;
        public static int statsPanel = 2131296754;
        public static int taskCard = 2131296774;
        public static int toolbar = 2131296796;
        public static int tvActiveCount = 2131296808;
        public static int tvBundleProgress = 2131296809;
        public static int tvDailyInfo = 2131296810;
        public static int tvDoneCount = 2131296811;
        public static int tvEmpty = 2131296812;
        public static int tvInfo = 2131296813;
        public static int tvItemName = 2131296814;
        public static int tvItemQuantity = 2131296815;
        public static int tvLeaveDate = 2131296816;
        public static int tvLeaveReason = 2131296817;
        public static int tvLeaveWorker = 2131296818;
        public static int tvLegacyPhotos = 2131296819;
        public static int tvLoginStatus = 2131296820;
        public static int tvOverdueCount = 2131296821;
        public static int tvPriority = 2131296822;
        public static int tvSectionTitle = 2131296823;
        public static int tvTaskDate = 2131296824;
        public static int tvTaskReason = 2131296825;
        public static int tvTaskText = 2131296826;
        public static int tvTaskWorker = 2131296827;
        public static int tvTitle = 2131296828;
        public static int tvWorkStatus = 2131296829;
        public static int workerFilter = 2131296849;
        public static int workerFilterBox = 2131296850;
    }

    public static final class layout {
        private layout() {}

        public static int activity_history = 2131492892;
        public static int activity_leaves = 2131492893;
        public static int activity_login = 2131492894;
        public static int activity_main = 2131492895;
        public static int activity_task_detail = 2131492896;
        public static int dialog_new_task = 2131492915;
        public static int item_leave = 2131492918;
        public static int item_shopping = 2131492919;
        public static int item_task = 2131492920;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820618;
        public static int google_api_key = 2131820619;
        public static int google_app_id = 2131820620;
        public static int google_crash_reporting_api_key = 2131820621;
        public static int google_storage_bucket = 2131820622;
        public static int project_id = 2131820731;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_WorkDiary = 2131886200;
        public static int Theme_WorkDiary = 2131886706;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
    }
}
