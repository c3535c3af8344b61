package com.welbero.mynotes;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131099677;
        public static int black = 2131099683;
        public static int bottom_nav_color = 2131099684;
        public static int calendar_indicator = 2131099693;
        public static int calendar_text = 2131099694;
        public static int calendar_text_gray = 2131099695;
        public static int dark = 2131099702;
        public static int dark_gray = 2131099703;
        public static int gray = 2131099750;
        public static int green = 2131099751;
        public static int light_blue = 2131099754;
        public static int light_gray = 2131099755;
        public static int light_gray2 = 2131099756;
        public static int maincolor = 2131100192;
        public static int purple_200 = 2131100422;
        public static int purple_500 = 2131100423;
        public static int purple_700 = 2131100424;
        public static int red = 2131100425;
        public static int selected_date_background = 2131100432;
        public static int surface = 2131100433;
        public static int teal_200 = 2131100440;
        public static int teal_700 = 2131100441;
        public static int today_date_background = 2131100442;
        public static int transparent = 2131100445;
        public static int white = 2131100446;

        private color() {
        }
    }

    public static final class dimen {
        public static int diary_item_padding = 2131165326;
        public static int emoji_button_size = 2131165329;
        public static int emoji_size = 2131165330;
        public static int fab_margin = 2131165331;
        public static int fab_margin_bottom = 2131165332;
        public static int fab_margin_center = 2131165333;
        public static int fab_margin_left = 2131165334;
        public static int fab_margin_right = 2131165335;
        public static int fab_size = 2131165336;
        public static int grid_spacing = 2131165341;
        public static int image_corner_radius = 2131165349;
        public static int timeline_width = 2131165991;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_button_primary = 2131230844;
        public static int bg_emoji_selected = 2131230845;
        public static int bg_tag = 2131230846;
        public static int blue_gradient_card_background = 2131230847;
        public static int bottom_sheet_handle = 2131230848;
        public static int golden_card_background = 2131230864;
        public static int ic_location = 2131230875;
        public static int ic_menu_custom = 2131230879;
        public static int ic_search_custom = 2131230885;
        public static int ic_star = 2131230886;
        public static int ic_star_filled = 2131230887;
        public static int ic_star_outline = 2131230888;
        public static int ic_star_selector = 2131230889;
        public static int image_error = 2131230890;
        public static int image_placeholder = 2131230891;
        public static int radio_button_background = 2131230965;
        public static int round_background = 2131230966;
        public static int round_button_background = 2131230967;
        public static int rounded_image_background = 2131230968;
        public static int search_background = 2131230969;
        public static int search_input_background = 2131230970;
        public static int selected_date_background = 2131230971;
        public static int today_date_background = 2131230973;
        public static int upgrade_button_background = 2131230976;

        private drawable() {
        }
    }

    public static final class id {
        public static int alipayOption = 2131296330;
        public static int anquanText = 2131296336;
        public static int appBar = 2131296339;
        public static int appBarLayout = 2131296340;
        public static int backButton = 2131296349;
        public static int banbenLabelText = 2131296350;
        public static int banbenLayout = 2131296351;
        public static int beianLabelText = 2131296356;
        public static int beianLayout = 2131296357;
        public static int beianText = 2131296358;
        public static int bottomBar = 2131296364;
        public static int bottomButtonLabelText = 2131296365;
        public static int bottomButtonLayout = 2131296366;
        public static int bottomButtonText = 2131296367;
        public static int bottomToolbar = 2131296368;
        public static int bottom_navigation = 2131296369;
        public static int bottomimageRecyclerView = 2131296370;
        public static int calendarDayText = 2131296377;
        public static int calendarView = 2131296378;
        public static int cameraButton = 2131296380;
        public static int cancelButton = 2131296381;
        public static int caozuoLabelText = 2131296383;
        public static int caozuoLayout = 2131296384;
        public static int clearButton = 2131296398;
        public static int closeButton = 2131296403;
        public static int cloudLabelText = 2131296405;
        public static int cloudLayout = 2131296406;
        public static int cloudSyncSwitch = 2131296407;
        public static int confirmButton = 2131296412;
        public static int confirmEmojiButton = 2131296413;
        public static int confirmPasswordInput = 2131296414;
        public static int confirmPaymentButton = 2131296415;
        public static int contentInput = 2131296420;
        public static int contentLayout = 2131296421;
        public static int contentText = 2131296423;
        public static int copyButton = 2131296427;
        public static int createTagButton = 2131296431;
        public static int customEmojiButton = 2131296434;
        public static int customEmojiLayout = 2131296435;
        public static int daochuLabelText = 2131296438;
        public static int daochuLayout = 2131296439;
        public static int daoruLabelText = 2131296440;
        public static int daoruLayout = 2131296441;
        public static int dateBackground = 2131296442;
        public static int dateText = 2131296443;
        public static int dateTimeText = 2131296444;
        public static int dateTitle = 2131296445;
        public static int deleteButton = 2131296451;
        public static int diaryCount = 2131296460;
        public static int diaryDate = 2131296461;
        public static int diaryImage = 2131296462;
        public static int diaryPager = 2131296463;
        public static int diaryRecyclerView = 2131296464;
        public static int diaryTitle = 2131296465;
        public static int diarylist = 2131296466;
        public static int diarylistrecyclerView = 2131296467;
        public static int divider1 = 2131296475;
        public static int divider2 = 2131296476;
        public static int divider3 = 2131296477;
        public static int divider4 = 2131296478;
        public static int divider5 = 2131296479;
        public static int doneButton = 2131296480;
        public static int editButton = 2131296495;
        public static int emojiButton = 2131296500;
        public static int emojiInput = 2131296501;
        public static int emojiInputLayout = 2131296502;
        public static int emojiRecyclerView = 2131296503;
        public static int emojiText = 2131296504;
        public static int emojiTitle = 2131296505;
        public static int emptyDateText = 2131296506;
        public static int emptyImage = 2131296507;
        public static int emptyMonthText = 2131296508;
        public static int emptyText = 2131296509;
        public static int emptyView = 2131296510;
        public static int enableButton = 2131296511;
        public static int endDateButton = 2131296513;
        public static int endDateText = 2131296514;
        public static int entryCountText = 2131296520;
        public static int entryIndicator = 2131296521;
        public static int errorIcon = 2131296522;
        public static int errorMessage = 2131296523;
        public static int exportButton = 2131296528;
        public static int exportTextLayout = 2131296529;
        public static int exportTextText = 2131296530;
        public static int fab = 2131296531;
        public static int faceRecognitionSwitch = 2131296532;
        public static int fragment_container = 2131296554;
        public static int gridImageView = 2131296565;
        public static int headerLayout = 2131296569;
        public static int headerTextView = 2131296570;
        public static int imageButton = 2131296585;
        public static int imageRecyclerView = 2131296586;
        public static int imageView = 2131296587;
        public static int keyboardButton = 2131296599;
        public static int lianxiLabelText = 2131296605;
        public static int lianxiLayout = 2131296606;
        public static int lifetimeOption = 2131296607;
        public static int locationButton = 2131296614;
        public static int locationIcon = 2131296615;
        public static int locationText = 2131296616;
        public static int loginStatusText = 2131296617;
        public static int logoutAccountLabelText = 2131296618;
        public static int logoutAccountLayout = 2131296619;
        public static int main = 2131296621;
        public static int mapSourceText = 2131296622;
        public static int mapView = 2131296623;
        public static int mapdiaryRecyclerView = 2131296624;
        public static int markerImage = 2131296625;
        public static int markerTitle = 2131296626;
        public static int menuButton = 2131296652;
        public static int monthlyChart = 2131296662;
        public static int monthlyOption = 2131296663;
        public static int monthlyText = 2131296664;
        public static int moodText = 2131296665;
        public static int moreButton = 2131296666;
        public static int navigation_home = 2131296699;
        public static int navigation_map = 2131296700;
        public static int navigation_settings = 2131296701;
        public static int onThisDayLayout = 2131296718;
        public static int onThisDayText = 2131296719;
        public static int onthisdayrecyclerView = 2131296720;
        public static int pageIndicator = 2131296739;
        public static int passwordInput = 2131296745;
        public static int passwordLabel = 2131296746;
        public static int passwordProtectionText = 2131296747;
        public static int passwordSettingLayout = 2131296748;
        public static int passwordSettingText = 2131296749;
        public static int passwordSwitch = 2131296750;
        public static int paymentAmount = 2131296754;
        public static int paymentMethodGroup = 2131296755;
        public static int paymentTitle = 2131296756;
        public static int popularTagsRecyclerView = 2131296761;
        public static int previewImage = 2131296765;
        public static int previewLayout = 2131296766;
        public static int priceOptionsGroup = 2131296767;
        public static int privacyPolicyLink = 2131296768;
        public static int ratingContainer = 2131296772;
        public static int ratingTitle = 2131296773;
        public static int recentTagsRecyclerView = 2131296775;
        public static int renlianText = 2131296778;
        public static int safeLabelText = 2131296789;
        public static int safeLayout = 2131296790;
        public static int saveButton = 2131296791;
        public static int scrollView1 = 2131296801;
        public static int searchButton = 2131296803;
        public static int searchInput = 2131296804;
        public static int searchResults = 2131296805;
        public static int searchView = 2131296806;
        public static int shareButton = 2131296821;
        public static int shareImageLayout = 2131296822;
        public static int shareImageText = 2131296823;
        public static int shareLayout = 2131296824;
        public static int showMoodLabelText = 2131296830;
        public static int showMoodLayout = 2131296831;
        public static int showMoodSwitch = 2131296832;
        public static int showTagLabelText = 2131296833;
        public static int showTagLayout = 2131296834;
        public static int showTagSwitch = 2131296835;
        public static int showTimeDescLabelText = 2131296836;
        public static int showTimeDescLayout = 2131296837;
        public static int showTimeDescSwitch = 2131296838;
        public static int showTimeLabelText = 2131296839;
        public static int showTimeLayout = 2131296840;
        public static int showTimeLineLabelText = 2131296841;
        public static int showTimeLineLayout = 2131296842;
        public static int showTimeLineSwitch = 2131296843;
        public static int showTimeSwitch = 2131296844;
        public static int star1 = 2131296870;
        public static int star2 = 2131296871;
        public static int star3 = 2131296872;
        public static int star4 = 2131296873;
        public static int star5 = 2131296874;
        public static int starButton = 2131296875;
        public static int starIcon = 2131296876;
        public static int startDateButton = 2131296878;
        public static int startDateText = 2131296879;
        public static int statisticsLayout = 2131296885;
        public static int statisticsText = 2131296886;
        public static int syncStatusText = 2131296892;
        public static int tagButton = 2131296894;
        public static int tagGroup = 2131296895;
        public static int tagManageLayout = 2131296896;
        public static int tagManageText = 2131296897;
        public static int tagName = 2131296898;
        public static int tagRecyclerView = 2131296899;
        public static int tagText = 2131296900;
        public static int tagTitle = 2131296901;
        public static int tag_containter = 2131296906;
        public static int tagmanageRecyclerView = 2131296916;
        public static int tagrecyclerView = 2131296917;
        public static int tagsText = 2131296918;
        public static int themeLabelText = 2131296935;
        public static int themeLayout = 2131296936;
        public static int themeText = 2131296937;
        public static int timeText = 2131296939;
        public static int timelineView = 2131296940;
        public static int titleBar = 2131296942;
        public static int titleInput = 2131296944;
        public static int titleText = 2131296945;
        public static int todayDiaryCount = 2131296947;
        public static int todayImageCount = 2131296948;
        public static int todayLabelText = 2131296949;
        public static int todayWordCount = 2131296950;
        public static int toolbar = 2131296952;
        public static int totalDiaryCount = 2131296955;
        public static int totalImageCount = 2131296956;
        public static int totalLabelText = 2131296957;
        public static int totalTagCount = 2131296958;
        public static int totalWordCount = 2131296959;
        public static int upgradeButton = 2131296977;
        public static int upgradeCard = 2131296978;
        public static int upgradeText = 2131296979;
        public static int userAgreementLink = 2131296981;
        public static int verifyButton = 2131296982;
        public static int versionText = 2131296983;
        public static int viewPager = 2131296986;
        public static int weatherText = 2131296996;
        public static int webView = 2131296997;
        public static int wechatPayOption = 2131296998;
        public static int weekCalendarView = 2131296999;
        public static int weekDayText = 2131297000;
        public static int weeklyChart = 2131297001;
        public static int weeklyText = 2131297002;
        public static int xieyiLabelText = 2131297013;
        public static int xieyiLayout = 2131297014;
        public static int yearText = 2131297015;
        public static int yearlyOption = 2131297016;
        public static int yinsiLabelText = 2131297017;
        public static int yinsiLayout = 2131297018;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_cloud_sync = 2131492892;
        public static int activity_diary_detail = 2131492893;
        public static int activity_diary_list = 2131492894;
        public static int activity_edit_diary = 2131492895;
        public static int activity_export = 2131492896;
        public static int activity_export_text = 2131492897;
        public static int activity_home = 2131492898;
        public static int activity_image_viewer = 2131492899;
        public static int activity_login = 2131492900;
        public static int activity_main = 2131492901;
        public static int activity_map = 2131492902;
        public static int activity_on_this_day = 2131492903;
        public static int activity_search = 2131492904;
        public static int activity_security_settings = 2131492905;
        public static int activity_security_verification = 2131492906;
        public static int activity_settings = 2131492907;
        public static int activity_share_image = 2131492908;
        public static int activity_statistics = 2131492909;
        public static int activity_tag_diary_list = 2131492910;
        public static int activity_tag_management = 2131492911;
        public static int activity_webview = 2131492912;
        public static int bottom_sheet_diary_list = 2131492913;
        public static int calendar_day_layout = 2131492914;
        public static int calendar_header_layout = 2131492915;
        public static int calendar_week_header_layout = 2131492916;
        public static int dialog_date_range_picker = 2131492933;
        public static int dialog_payment = 2131492934;
        public static int dialog_rating = 2131492935;
        public static int dialog_set_password = 2131492936;
        public static int empty_diary_view = 2131492937;
        public static int fragment_diary = 2131492939;
        public static int fragment_emoji_picker = 2131492940;
        public static int fragment_main = 2131492941;
        public static int fragment_map = 2131492942;
        public static int fragment_map_disabled = 2131492943;
        public static int fragment_menu = 2131492944;
        public static int fragment_setting = 2131492945;
        public static int fragment_tag_picker = 2131492946;
        public static int item_diary = 2131492949;
        public static int item_diary_image = 2131492950;
        public static int item_diary_list = 2131492951;
        public static int item_grid_image = 2131492952;
        public static int item_image = 2131492953;
        public static int item_manage_tag = 2131492954;
        public static int item_map_diary = 2131492955;
        public static int item_on_this_day = 2131492956;
        public static int item_search_result = 2131492957;
        public static int item_tag = 2131492958;
        public static int map_marker_layout = 2131492964;
        public static int view_empty_state = 2131493021;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int anquanyinsi = 2131689472;
        public static int banben = 2131689473;
        public static int beian = 2131689474;
        public static int bianji = 2131689475;
        public static int biaoqiankong = 2131689476;
        public static int biaoqianshi = 2131689477;
        public static int biaoqing = 2131689478;
        public static int biaoqing2 = 2131689479;
        public static int caidan = 2131689480;
        public static int caozuo = 2131689481;
        public static int close = 2131689482;
        public static int daochu = 2131689483;
        public static int daochu_o = 2131689484;
        public static int daoru_o = 2131689485;
        public static int daoxu = 2131689486;
        public static int dingwei = 2131689487;
        public static int fanhui = 2131689488;
        public static int fanhui2 = 2131689489;
        public static int fengmian = 2131689490;
        public static int fenxiang = 2131689491;
        public static int gengduo = 2131689492;
        public static int guanbi = 2131689493;
        public static int ic_launcher = 2131689494;
        public static int ic_launcher_round = 2131689495;
        public static int iconuser = 2131689496;
        public static int jiahao = 2131689497;
        public static int keyborad = 2131689498;
        public static int mima = 2131689499;
        public static int paizhao = 2131689500;
        public static int riji = 2131689501;
        public static int rijida = 2131689502;
        public static int rijihui = 2131689503;
        public static int rijiyuan = 2131689504;
        public static int rili = 2131689505;
        public static int shanchu = 2131689506;
        public static int shanchu3 = 2131689507;
        public static int shanchu4 = 2131689508;
        public static int shanchured = 2131689509;
        public static int shezhi = 2131689510;
        public static int shijian = 2131689511;
        public static int shijianzhou = 2131689512;
        public static int sousuo = 2131689513;
        public static int tianjia = 2131689514;
        public static int tongji = 2131689515;
        public static int tuku = 2131689516;
        public static int weidenglu = 2131689517;
        public static int xiangce = 2131689518;
        public static int xingxing = 2131689519;
        public static int xinqing = 2131689520;
        public static int xinxiang = 2131689521;
        public static int yidenglu = 2131689522;
        public static int yonghuxieyi = 2131689523;
        public static int youcejiantou = 2131689524;
        public static int yuntongbu = 2131689525;
        public static int zhifubaozhifu = 2131689526;
        public static int zhifuweixinzhifu = 2131689527;
        public static int zhutise = 2131689528;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int hello_blank_fragment = 2131820609;
        public static int map_source = 2131820632;
        public static int user_agreement = 2131820729;

        private string() {
        }
    }

    public static final class style {
        public static int CustomChipStyle = 2131886370;
        public static int Theme_SuperDiary = 2131886709;
        public static int ToolbarImageButton = 2131886826;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
