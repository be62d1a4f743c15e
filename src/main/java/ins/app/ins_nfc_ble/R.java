package ins.app.ins_nfc_ble;

public final class R {
    private R() {
    }

    public static final class string {
        public static int add_to_black_list = 2131755035;
        public static int answer = 2131755037;
        public static int app_name = 2131755038;
        public static int approach = 2131755040;
        public static int back = 2131755041;
        public static int bip = 2131755042;
        public static int ble = 2131755043;
        public static int ble_main_menu = 2131755044;
        public static int bluetooth_cancelled = 2131755045;
        public static int bluetooth_disabled = 2131755046;
        public static int bluetooth_enabled = 2131755047;
        public static int cancel = 2131755061;
        public static int connect = 2131755068;
        public static int connected = 2131755069;
        public static int contains_invalid = 2131755070;
        public static int disconnect = 2131755073;
        public static int disconnected = 2131755074;
        public static int download_logs = 2131755075;
        public static int file_empty = 2131755082;
        public static int force_push = 2131755083;
        public static int invalid_format = 2131755088;
        public static int lock = 2131755090;
        public static int lockout = 2131755091;
        public static int logs = 2131755092;
        public static int lte_mode = 2131755093;
        public static int need_bluetooth = 2131755251;
        public static int need_gps = 2131755252;
        public static int new_seal_id = 2131755253;
        public static int nfc = 2131755254;
        public static int nfc_main_menu = 2131755255;
        public static int no_list = 2131755256;
        public static int not_add_to_black_list = 2131755257;
        public static int not_supported = 2131755259;
        public static int ok = 2131755261;
        public static int other = 2131755263;
        public static int padlock = 2131755264;
        public static int padlock_mode = 2131755265;
        public static int padlock_sn = 2131755266;
        public static int page = 2131755267;
        public static int pending = 2131755273;
        public static int plz_bluetooth = 2131755274;
        public static int plz_gps = 2131755275;
        public static int productType = 2131755276;
        public static int refresh = 2131755279;
        public static int refreshList = 2131755280;
        public static int refreshListsniffingOFF = 2131755281;
        public static int refreshListsniffingStart = 2131755282;
        public static int refreshListsniffingStop = 2131755283;
        public static int seal_id = 2131755284;
        public static int selected_contains_invalid = 2131755290;
        public static int selected_contains_no_sn = 2131755291;
        public static int selected_loaded = 2131755292;
        public static int sgp = 2131755293;
        public static int share_logs = 2131755294;
        public static int simple = 2131755297;
        public static int snDevice = 2131755298;
        public static int squiddy = 2131755299;
        public static int supervisor = 2131755301;
        public static int supervisorLockout = 2131755302;
        public static int toggle_black_off = 2131755306;
        public static int toggle_black_on = 2131755307;
        public static int toggle_liste_off = 2131755308;
        public static int toggle_liste_on = 2131755309;
        public static int toggle_sniffing_off = 2131755310;
        public static int toggle_sniffing_on = 2131755311;
        public static int unlock = 2131755314;
        public static int uptated_list = 2131755315;
        public static int userID = 2131755316;
        public static int version = 2131755317;

        private string() {
        }
    }

    public static final class menu {
        public static int app_menu = 2131558400;
        public static int app_menu_nfc = 2131558401;
        public static int menu_liste = 2131558402;

        private menu() {
        }
    }

    public static final class id {
        public static int AnswerSimple = 2131230721;
        public static int AnswerSupervisor = 2131230722;
        public static int BLE_menu = 2131230723;
        public static int BlackSwitch = 2131230726;
        public static int CancelSimple = 2131230728;
        public static int CancelSupervisor = 2131230729;
        public static int EncryptionSupervisor = 2131230730;
        public static int LinearLayoutCMDSimple = 2131230732;
        public static int LinearLayoutCMDSupervisor = 2131230733;
        public static int LockSimple = 2131230734;
        public static int LockSupervisor = 2131230735;
        public static int LogsDownload = 2131230736;
        public static int LogsShare = 2131230737;
        public static int LogsView = 2131230738;
        public static int MainMenu = 2131230740;
        public static int ModeSimple = 2131230741;
        public static int ModeSupervisor = 2131230742;
        public static int NFC_menu = 2131230743;
        public static int New_Seal_ID = 2131230745;
        public static int RUN = 2131230746;
        public static int SNSimple = 2131230751;
        public static int SNSupervisor = 2131230752;
        public static int STANDBY = 2131230753;
        public static int Seal_ID = 2131230755;
        public static int Simple = 2131230756;
        public static int Supervisor = 2131230757;
        public static int SupervisorLock = 2131230758;
        public static int UnlockSimple = 2131230761;
        public static int UnlockSupervisor = 2131230762;
        public static int Version = 2131230763;
        public static int add_black_default = 2131230821;
        public static int add_black_padlock = 2131230822;
        public static int add_black_sgp = 2131230823;
        public static int add_black_squiddy = 2131230824;
        public static int answerDefault = 2131230833;
        public static int answerPadlock = 2131230834;
        public static int answerSquiddy = 2131230835;
        public static int answersgp = 2131230836;
        public static int buttonLogs = 2131230857;
        public static int checkOther = 2131230871;
        public static int checkPadlock = 2131230872;
        public static int checkSGP = 2131230873;
        public static int checkSquiddy = 2131230874;
        public static int connectionStateDefault = 2131230888;
        public static int connectionStatePadlock = 2131230889;
        public static int connectionStateSquiddy = 2131230890;
        public static int connectionStatesgp = 2131230891;
        public static int controlB20sgp = 2131230899;
        public static int controlBlackDefault = 2131230900;
        public static int controlBlackPadlock = 2131230901;
        public static int controlBlackSquiddy = 2131230902;
        public static int controlBlacksgp = 2131230903;
        public static int controlConnectDefault = 2131230904;
        public static int controlConnectPadlock = 2131230905;
        public static int controlConnectSquiddy = 2131230906;
        public static int controlConnectsgp = 2131230907;
        public static int controlCustomsgp = 2131230908;
        public static int controlDisconnectDefault = 2131230909;
        public static int controlDisconnectPadlock = 2131230910;
        public static int controlDisconnectSquiddy = 2131230911;
        public static int controlDisconnectsgp = 2131230912;
        public static int controlForcesgp = 2131230913;
        public static int controlLTEsgp = 2131230914;
        public static int controlLockPadlock = 2131230915;
        public static int controlLockSquiddy = 2131230916;
        public static int controlUnlockPadlock = 2131230917;
        public static int controlVersionDefault = 2131230918;
        public static int controlVersionPadlock = 2131230919;
        public static int controlVersionSquiddy = 2131230920;
        public static int controlVersionsgp = 2131230921;
        public static int customCMD = 2131230928;
        public static int downloadLogs = 2131230951;
        public static int editTextTextMultiLineLogs = 2131230966;
        public static int filterLayout = 2131230984;
        public static int frameLayout = 2131230995;
        public static int frameLayoutLogs = 2131230996;
        public static int layoutCustom = 2131231035;
        public static int linearLayoutLogs = 2131231042;
        public static int linearLayoutMain = 2131231043;
        public static int linearLayoutSimple = 2131231044;
        public static int linearLayoutSupervisor = 2131231045;
        public static int listeSwitch = 2131231048;
        public static int loadingSimple = 2131231049;
        public static int loadingSupervisor = 2131231050;
        public static int logoLogs = 2131231051;
        public static int logoMain = 2131231052;
        public static int logoSimple = 2131231053;
        public static int logoSupervisor = 2131231054;
        public static int main = 2131231056;
        public static int main_displaySimple = 2131231057;
        public static int main_displaySupervisor = 2131231058;
        public static int productType = 2131231172;
        public static int progressBarSimple = 2131231173;
        public static int progressBarSupervisor = 2131231174;
        public static int saveListe = 2131231188;
        public static int selectBLE = 2131231209;
        public static int selectDeviceList = 2131231210;
        public static int selectDeviceRefresh = 2131231211;
        public static int selectNFC = 2131231212;
        public static int settingsButton = 2131231216;
        public static int settingsSwitch = 2131231217;
        public static int shareLogs = 2131231218;
        public static int snDevice = 2131231229;
        public static int snDeviceLayout = 2131231230;
        public static int sniffingSwitch = 2131231235;
        public static int subtitleMain = 2131231259;
        public static int textFile = 2131231278;
        public static int textViewItem = 2131231283;
        public static int titleMain = 2131231296;
        public static int toolbar = 2131231299;
        public static int toolbarLogs = 2131231300;
        public static int toolbarSimple = 2131231301;
        public static int toolbarSupervisor = 2131231302;
        public static int toolbar_default = 2131231303;
        public static int toolbar_padlock = 2131231304;
        public static int toolbar_sgp = 2131231305;
        public static int toolbar_squiddy = 2131231306;
        public static int userID = 2131231326;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_normal = 2131427356;
        public static int activity_supervisor = 2131427357;
        public static int default_layout = 2131427359;
        public static int list_item = 2131427377;
        public static int logs = 2131427378;
        public static int main_layout = 2131427384;
        public static int padlock_layout = 2131427437;
        public static int select_device_layout = 2131427438;
        public static int sgp_layout = 2131427442;
        public static int squiddy_layout = 2131427443;

        private layout() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int nfc_tech_filter = 2131951619;

        private xml() {
        }
    }

    public static final class drawable {
        public static int action_button_shape = 2131165304;
        public static int btn_refresh = 2131165315;
        public static int button_shape = 2131165316;
        public static int custom_action_button_shape = 2131165317;
        public static int ic_add_black_list = 2131165323;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_settings = 2131165344;
        public static int ic_settings_back = 2131165345;
        public static int loading_notif = 2131165347;
        public static int logo = 2131165348;
        public static int main_menu_button = 2131165360;
        public static int nfc = 2131165409;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorPrimary = 2131034160;
        public static int ineo = 2131034209;
        public static int navy = 2131034864;
        public static int padlock = 2131034867;
        public static int purple_200 = 2131034876;
        public static int purple_500 = 2131034877;
        public static int purple_700 = 2131034878;
        public static int sgp = 2131034885;
        public static int squiddy = 2131034886;
        public static int teal_200 = 2131034893;
        public static int teal_700 = 2131034894;
        public static int transparent = 2131034897;
        public static int txt_liste = 2131034898;
        public static int white = 2131034901;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_INSNFCBLE = 2131821098;

        private style() {
        }
    }
}
