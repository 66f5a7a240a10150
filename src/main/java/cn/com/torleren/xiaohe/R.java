package cn.com.torleren.xiaohe;

public final class R {

    public static final class anim {
        public static final int rotate_anim = 2130772001;

        private anim() {
        }
    }

    public static final class attr {
        public static final int border_inside_color = 2130903106;
        public static final int border_outside_color = 2130903107;
        public static final int border_radius = 2130903108;
        public static final int border_thickness = 2130903109;
        public static final int isGifImage = 2130903347;

        private attr() {
        }
    }

    public static final class color {
        public static final int background = 2131034140;
        public static final int borderColor = 2131034146;
        public static final int bottomNavDefault = 2131034147;
        public static final int colorAccent = 2131034163;
        public static final int colorPrimary = 2131034164;
        public static final int colorPrimaryDark = 2131034165;
        public static final int colorPrimaryFade = 2131034166;
        public static final int colorPrimaryLight = 2131034167;
        public static final int grayText = 2131034208;
        public static final int ic_launcher_background = 2131034215;
        public static final int searchBg = 2131034288;
        public static final int textColor = 2131034303;
        public static final int title_color = 2131034304;
        public static final int tranparent = 2131034307;
        public static final int white = 2131034312;
        public static final int yellowText = 2131034313;

        private color() {
        }
    }

    public static final class drawable {
        public static final int activity_img_selector = 2131165277;
        public static final int activity_join_up_radius = 2131165278;
        public static final int activity_join_up_tab_radius = 2131165279;
        public static final int album_img_selector = 2131165280;
        public static final int border_active = 2131165284;
        public static final int border_all = 2131165285;
        public static final int border_all_radius = 2131165286;
        public static final int border_bottom = 2131165287;
        public static final int border_bottom_light = 2131165288;
        public static final int border_dark_bg_radius = 2131165289;
        public static final int border_radius_active = 2131165290;
        public static final int border_right_radius = 2131165291;
        public static final int border_search_radius = 2131165292;
        public static final int border_toast_bg_radius = 2131165293;
        public static final int bottom_nav_bg_selector = 2131165294;
        public static final int bottom_nav_text_color_selector = 2131165295;
        public static final int button = 2131165304;
        public static final int category_img_selector = 2131165305;
        public static final int category_left_bg = 2131165306;
        public static final int dialog_background = 2131165333;
        public static final int home_img_selector = 2131165375;
        public static final int ic_launcher_background = 2131165376;
        public static final int ic_launcher_foreground = 2131165377;
        public static final int record_img_selector = 2131165396;
        public static final int user_img_selector = 2131165401;

        private drawable() {
        }
    }

    public static final class id {
        public static final int WXSceneSession = 2131230726;
        public static final int WXSceneTimeline = 2131230727;
        public static final int accompany = 2131230761;
        public static final int accompanyResult = 2131230762;
        public static final int accompanySeekBar = 2131230763;
        public static final int accompanyText = 2131230764;
        public static final int activity_activity = 2131230784;
        public static final int activity_activity_img = 2131230785;
        public static final int activity_activity_txt = 2131230786;
        public static final int activity_album = 2131230787;
        public static final int activity_album_img = 2131230788;
        public static final int activity_album_txt = 2131230789;
        public static final int activity_category = 2131230790;
        public static final int activity_category_img = 2131230791;
        public static final int activity_category_txt = 2131230792;
        public static final int activity_home = 2131230794;
        public static final int activity_home_img = 2131230795;
        public static final int activity_home_text = 2131230796;
        public static final int activity_play = 2131230797;
        public static final int activity_play_img = 2131230798;
        public static final int activity_play_txt = 2131230799;
        public static final int addTime = 2131230801;
        public static final int agree = 2131230804;
        public static final int agreement = 2131230805;
        public static final int album = 2131230806;
        public static final int albumAuthor = 2131230807;
        public static final int albumLayout = 2131230808;
        public static final int albumLayoutLoop = 2131230809;
        public static final int albumRecycler = 2131230810;
        public static final int albumTitle = 2131230811;
        public static final int aliPay = 2131230813;
        public static final int appHeader = 2131230817;
        public static final int appTitle = 2131230818;
        public static final int area = 2131230819;
        public static final int attrLine = 2131230821;
        public static final int audioImg = 2131230822;
        public static final int audioLayout = 2131230823;
        public static final int audioLayoutLoop = 2131230824;
        public static final int author = 2131230825;
        public static final int authorInfo = 2131230826;
        public static final int avDuration = 2131230829;
        public static final int avNum = 2131230830;
        public static final int avRecycler = 2131230831;
        public static final int avTitle = 2131230832;
        public static final int avType = 2131230833;
        public static final int avatar = 2131230834;
        public static final int backAlbum = 2131230836;
        public static final int backButton = 2131230837;
        public static final int backImg = 2131230838;
        public static final int backToAlbum = 2131230839;
        public static final int banner = 2131230840;
        public static final int bannerLayout = 2131230841;
        public static final int baseInfo = 2131230843;
        public static final int beginTime = 2131230844;
        public static final int birthday = 2131230846;
        public static final int bookAlbum = 2131230848;
        public static final int bookAv = 2131230849;
        public static final int bottomText = 2131230851;
        public static final int btn = 2131230854;
        public static final int btnCancel = 2131230855;
        public static final int buy = 2131230858;
        public static final int buyButton = 2131230859;
        public static final int buyDate = 2131230860;
        public static final int buyPrice = 2131230861;
        public static final int buyRecord = 2131230862;
        public static final int buyTitle = 2131230863;
        public static final int buyVip = 2131230864;
        public static final int buyvip = 2131230865;
        public static final int cancel = 2131230866;
        public static final int cancelCollect = 2131230867;
        public static final int categories = 2131230869;
        public static final int categoryLayout = 2131230870;
        public static final int changeAccompany = 2131230878;
        public static final int chapterList = 2131230879;
        public static final int checkBox = 2131230880;
        public static final int closeDialog = 2131230886;
        public static final int closeTimerDialog = 2131230887;
        public static final int cmbBank = 2131230888;
        public static final int code = 2131230890;
        public static final int collect = 2131230892;
        public static final int configView = 2131230894;
        public static final int confirmButton = 2131230895;
        public static final int contact = 2131230896;
        public static final int content = 2131230898;
        public static final int couponList = 2131230902;
        public static final int coupons = 2131230903;
        public static final int credit = 2131230904;
        public static final int creditBg = 2131230905;
        public static final int creditName = 2131230906;
        public static final int creditRow = 2131230907;
        public static final int creditTip = 2131230908;
        public static final int creditValue = 2131230909;
        public static final int crumbs = 2131230910;
        public static final int dateTime = 2131230915;
        public static final int deleteFollow = 2131230922;
        public static final int desc = 2131230923;
        public static final int detail = 2131230929;
        public static final int dialogBg = 2131230930;
        public static final int dialogShadow = 2131230931;
        public static final int disagree = 2131230936;
        public static final int discard = 2131230937;
        public static final int doCancel = 2131230938;
        public static final int doExchange = 2131230939;
        public static final int doSearch = 2131230940;
        public static final int endTime = 2131230946;
        public static final int englishCourse = 2131230948;
        public static final int ertong = 2131230951;
        public static final int exchange = 2131230952;
        public static final int exchangeCoupon = 2131230953;
        public static final int findPwd = 2131230961;
        public static final int finishBtn = 2131230962;
        public static final int firstItem = 2131230963;
        public static final int firstStep = 2131230964;
        public static final int firstStepBtn = 2131230965;
        public static final int firstView = 2131230966;
        public static final int floatingView = 2131230969;
        public static final int followBtn = 2131230970;
        public static final int followWork = 2131230971;
        public static final int fontSizePlus = 2131230972;
        public static final int fontSizeSub = 2131230973;
        public static final int footer = 2131230974;
        public static final int fourView = 2131230976;
        public static final int historyBack = 2131230984;
        public static final int hotLayout = 2131230987;
        public static final int hotLayoutLoop = 2131230988;
        public static final int image = 2131230995;
        public static final int imageView = 2131230996;
        public static final int imageView2 = 2131230997;
        public static final int imageViewBtn = 2131230998;
        public static final int initAlbum = 2131231000;
        public static final int initAv = 2131231001;
        public static final int job = 2131231014;
        public static final int joinBtn = 2131231015;
        public static final int line1 = 2131231023;
        public static final int loginBtn = 2131231029;
        public static final int loginName = 2131231030;
        public static final int logoff = 2131231031;
        public static final int logout = 2131231032;
        public static final int lotus = 2131231033;
        public static final int mainBg = 2131231034;
        public static final int mainView = 2131231035;
        public static final int message = 2131231038;
        public static final int msgImgView = 2131231043;
        public static final int msgInfo = 2131231044;
        public static final int msgText = 2131231045;
        public static final int name = 2131231049;
        public static final int newLayout = 2131231053;
        public static final int newLayoutLoop = 2131231054;
        public static final int newPwd = 2131231055;
        public static final int nextActionTip = 2131231056;
        public static final int nickName = 2131231057;
        public static final int nickname = 2131231058;
        public static final int oldPwd = 2131231065;
        public static final int order = 2131231071;
        public static final int orderPrice = 2131231072;
        public static final int orderSn = 2131231073;
        public static final int originalPrice = 2131231074;
        public static final int pCategory = 2131231078;
        public static final int payPrice = 2131231084;
        public static final int payTime = 2131231085;
        public static final int phone = 2131231087;
        public static final int phoneEdit = 2131231088;
        public static final int phoneFragment = 2131231089;
        public static final int play = 2131231091;
        public static final int playBegin = 2131231092;
        public static final int playChapter = 2131231093;
        public static final int playCollect = 2131231094;
        public static final int playImage = 2131231095;
        public static final int playLinear = 2131231096;
        public static final int playList = 2131231097;
        public static final int playLoop = 2131231098;
        public static final int playLoopAlbum = 2131231099;
        public static final int playNext = 2131231100;
        public static final int playNextQ = 2131231101;
        public static final int playNum = 2131231102;
        public static final int playOrPause = 2131231103;
        public static final int playPause = 2131231104;
        public static final int playPrev = 2131231105;
        public static final int playPrevQ = 2131231106;
        public static final int playRatePlus = 2131231107;
        public static final int playRateRest = 2131231108;
        public static final int playRateSub = 2131231109;
        public static final int playRateTip = 2131231110;
        public static final int playSingle = 2131231111;
        public static final int playThumb = 2131231112;
        public static final int playTimer = 2131231113;
        public static final int playTip = 2131231114;
        public static final int playerBtn = 2131231115;
        public static final int preparePlay = 2131231116;
        public static final int price = 2131231118;
        public static final int privacy = 2131231119;
        public static final int processBar = 2131231121;
        public static final int progressBar = 2131231122;
        public static final int pwdEdit = 2131231125;
        public static final int randLayout = 2131231128;
        public static final int randLayoutLoop = 2131231129;
        public static final int reNewPwd = 2131231130;
        public static final int reUserPwd = 2131231131;
        public static final int readAgree = 2131231132;
        public static final int readAgreeText = 2131231133;
        public static final int realName = 2131231134;
        public static final int record = 2131231135;
        public static final int recordDuration = 2131231136;
        public static final int recordRipple = 2131231137;
        public static final int recordVoice = 2131231138;
        public static final int recorderBtn = 2131231139;
        public static final int recorderImgView = 2131231140;
        public static final int recycler = 2131231142;
        public static final int refreshLayout = 2131231143;
        public static final int regBtn = 2131231144;
        public static final int removeRecord = 2131231145;
        public static final int repeatBtn = 2131231146;
        public static final int restartBtn = 2131231147;
        public static final int rightLinear = 2131231152;
        public static final int rootFragment = 2131231156;
        public static final int rotateLeft = 2131231157;
        public static final int rotateRight = 2131231158;
        public static final int sWebView = 2131231160;
        public static final int save = 2131231162;
        public static final int saveSetting = 2131231163;
        public static final int scanning_qr = 2131231167;
        public static final int scrollView = 2131231172;
        public static final int searchArea = 2131231174;
        public static final int searchClear = 2131231175;
        public static final int searchHistory = 2131231176;
        public static final int searchKeyword = 2131231177;
        public static final int searchLoop = 2131231178;
        public static final int searchRecommend = 2131231179;
        public static final int secondItem = 2131231193;
        public static final int secondStep = 2131231194;
        public static final int secondStepBtn = 2131231195;
        public static final int secondView = 2131231196;
        public static final int sendCode = 2131231200;
        public static final int separator = 2131231201;
        public static final int setting = 2131231202;
        public static final int sex = 2131231203;
        public static final int shareBtn = 2131231204;
        public static final int shareVip = 2131231205;
        public static final int showLoading = 2131231209;
        public static final int spinner = 2131231218;
        public static final int status = 2131231228;
        public static final int statusImg = 2131231229;
        public static final int step1LinearLayout = 2131231232;
        public static final int step2LinearLayout = 2131231233;
        public static final int subTitle = 2131231236;
        public static final int subTitleList = 2131231237;
        public static final int switchView = 2131231240;
        public static final int telephone = 2131231256;
        public static final int telephone1 = 2131231257;
        public static final int telephone2 = 2131231258;
        public static final int telephone3 = 2131231259;
        public static final int telephone4 = 2131231260;
        public static final int textView = 2131231267;
        public static final int thirdView = 2131231272;
        public static final int thumb = 2131231273;
        public static final int time = 2131231274;
        public static final int tip = 2131231276;
        public static final int title = 2131231277;
        public static final int toolbar = 2131231282;
        public static final int totalTime = 2131231285;
        public static final int uploadBtn = 2131231305;
        public static final int uploadRecord = 2131231306;
        public static final int uploadTime = 2131231307;
        public static final int userCenter = 2131231309;
        public static final int userName = 2131231310;
        public static final int userPwd = 2131231311;
        public static final int value = 2131231312;
        public static final int versionNum = 2131231313;
        public static final int videoList = 2131231314;
        public static final int videoPlayer = 2131231315;
        public static final int viewPager = 2131231316;
        public static final int vip = 2131231322;
        public static final int vip1 = 2131231323;
        public static final int vip2 = 2131231324;
        public static final int vip3 = 2131231325;
        public static final int vipDesc = 2131231326;
        public static final int vipTip = 2131231327;
        public static final int voice = 2131231330;
        public static final int voiceResult = 2131231331;
        public static final int voiceSeekBar = 2131231332;
        public static final int waitView = 2131231333;
        public static final int webView = 2131231334;
        public static final int webViewText = 2131231335;
        public static final int weiXin = 2131231337;
        public static final int weiXinPay = 2131231338;
        public static final int work = 2131231341;
        public static final int workTitle = 2131231342;
        public static final int writerLayout = 2131231345;
        public static final int writerLayoutLoop = 2131231346;
        public static final int zanButton = 2131231348;
        public static final int zanImgView = 2131231349;
        public static final int zanLine = 2131231350;
        public static final int zanNum = 2131231351;

        private id() {
        }
    }

    public static final class layout {
        public static final int about_us = 2131427356;
        public static final int activity_fragment = 2131427358;
        public static final int activity_fragment_item = 2131427359;
        public static final int activity_join_up = 2131427360;
        public static final int agree_dialog = 2131427361;
        public static final int agreement_activity = 2131427362;
        public static final int album_activity = 2131427363;
        public static final int album_category_fragment = 2131427364;
        public static final int album_fragment = 2131427365;
        public static final int album_fragment_item = 2131427366;
        public static final int album_search_fragment = 2131427367;
        public static final int app_header = 2131427368;
        public static final int app_user_header = 2131427369;
        public static final int author_fragment = 2131427370;
        public static final int av_activity = 2131427371;
        public static final int av_audio_fragment = 2131427372;
        public static final int av_follow_choice = 2131427373;
        public static final int av_fragment_item = 2131427374;
        public static final int av_video_fragment = 2131427375;
        public static final int book = 2131427376;
        public static final int book_album = 2131427377;
        public static final int book_av = 2131427378;
        public static final int buy_record = 2131427379;
        public static final int buy_record_item = 2131427380;
        public static final int category_fragment = 2131427382;
        public static final int choice_media_item = 2131427383;
        public static final int collect = 2131427386;
        public static final int collect_album = 2131427387;
        public static final int collect_av = 2131427388;
        public static final int coupon_detail_album = 2131427389;
        public static final int coupons = 2131427390;
        public static final int coupons_detail = 2131427391;
        public static final int coupons_item = 2131427392;
        public static final int credit = 2131427393;
        public static final int credit_item = 2131427394;
        public static final int cropimage = 2131427395;
        public static final int dialog = 2131427411;
        public static final int find_pwd = 2131427420;
        public static final int float_window_view = 2131427421;
        public static final int follow_detail_fragment = 2131427422;
        public static final int follow_read_fragment = 2131427423;
        public static final int follow_work = 2131427424;
        public static final int follow_work_item = 2131427425;
        public static final int home_fragment = 2131427427;
        public static final int home_fragment_item = 2131427428;
        public static final int home_fragment_left = 2131427429;
        public static final int home_fragment_right1 = 2131427430;
        public static final int home_fragment_right2 = 2131427431;
        public static final int login = 2131427435;
        public static final int main_activity = 2131427436;
        public static final int message = 2131427437;
        public static final int message_detail = 2131427438;
        public static final int message_item = 2131427439;
        public static final int order = 2131427457;
        public static final int order_item = 2131427458;
        public static final int password = 2131427459;
        public static final int phone = 2131427460;
        public static final int photo_or_pics_dialog = 2131427461;
        public static final int play_and_choice_dialog = 2131427464;
        public static final int play_fragment = 2131427465;
        public static final int record_fragment = 2131427466;
        public static final int record_fragment_item = 2131427467;
        public static final int recycler_footer = 2131427468;
        public static final int reg = 2131427469;
        public static final int search_activity = 2131427470;
        public static final int search_spinner_item = 2131427471;
        public static final int search_spinner_popup_item = 2131427472;
        public static final int setting = 2131427476;
        public static final int share = 2131427477;
        public static final int share_dialog = 2131427478;
        public static final int share_item = 2131427479;
        public static final int sign_dialog = 2131427480;
        public static final int splash_activity = 2131427481;
        public static final int system_error_activity = 2131427483;
        public static final int user_fragment = 2131427484;
        public static final int vip = 2131427485;
        public static final int vip_activity = 2131427486;
        public static final int vip_share = 2131427487;
        public static final int web = 2131427488;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int aboutus = 2131558400;
        public static final int activity = 2131558401;
        public static final int activity_active = 2131558402;
        public static final int activity_readtime = 2131558403;
        public static final int activity_time = 2131558404;
        public static final int album = 2131558405;
        public static final int album_active = 2131558406;
        public static final int alipay = 2131558407;
        public static final int arrow_right = 2131558408;
        public static final int audio = 2131558409;
        public static final int avatar = 2131558410;
        public static final int avtivity_avatar = 2131558411;
        public static final int back = 2131558412;
        public static final int back_album = 2131558413;
        public static final int bfjl = 2131558414;
        public static final int btn_bottom_bg = 2131558415;
        public static final int btn_crop_operator = 2131558416;
        public static final int btn_crop_pressed = 2131558417;
        public static final int buy_album = 2131558418;
        public static final int camera_crop_height = 2131558419;
        public static final int camera_crop_width = 2131558420;
        public static final int cat_bg = 2131558421;
        public static final int cat_list = 2131558422;
        public static final int cate_list = 2131558423;
        public static final int cate_pay = 2131558424;
        public static final int cate_play = 2131558425;
        public static final int cate_time = 2131558426;
        public static final int category = 2131558427;
        public static final int category_active = 2131558428;
        public static final int cex = 2131558429;
        public static final int chapter_play = 2131558430;
        public static final int chapter_time = 2131558431;
        public static final int chat_voice_default = 2131558432;
        public static final int check = 2131558433;
        public static final int checked = 2131558434;
        public static final int circle = 2131558435;
        public static final int close_lyric = 2131558436;
        public static final int cmbbank = 2131558437;
        public static final int confirm = 2131558438;
        public static final int credit = 2131558439;
        public static final int custom_camera = 2131558440;
        public static final int default_profile = 2131558441;
        public static final int error = 2131558442;
        public static final int follow_read = 2131558443;
        public static final int follow_read_time = 2131558444;
        public static final int follow_zan = 2131558445;
        public static final int follow_zan_on = 2131558446;
        public static final int gwch = 2131558447;
        public static final int heart = 2131558448;
        public static final int heart_on = 2131558449;
        public static final int home = 2131558450;
        public static final int home_active = 2131558451;
        public static final int home_album = 2131558452;
        public static final int hot = 2131558453;
        public static final int ic_launcher = 2131558454;
        public static final int ic_launcher_foreground = 2131558455;
        public static final int ic_launcher_round = 2131558456;
        public static final int ic_rotate_left = 2131558457;
        public static final int ic_rotate_right = 2131558458;
        public static final int indicator_autocrop = 2131558459;
        public static final int like = 2131558460;
        public static final int list = 2131558461;
        public static final int loading = 2131558462;
        public static final int loop0 = 2131558463;
        public static final int loop1 = 2131558464;
        public static final int loop_album = 2131558465;
        public static final int lotus = 2131558466;
        public static final int more_bg = 2131558467;
        public static final int new_album = 2131558468;
        public static final int notice = 2131558469;
        public static final int play_btn = 2131558470;
        public static final int play_chat_voice0 = 2131558471;
        public static final int play_chat_voice1 = 2131558472;
        public static final int play_chat_voice2 = 2131558473;
        public static final int play_heart = 2131558474;
        public static final int play_heart_on = 2131558475;
        public static final int play_list = 2131558476;
        public static final int play_next = 2131558477;
        public static final int play_next_q = 2131558478;
        public static final int play_on_pause = 2131558479;
        public static final int play_on_play = 2131558480;
        public static final int play_pause = 2131558481;
        public static final int play_play = 2131558482;
        public static final int play_plus = 2131558483;
        public static final int play_prev = 2131558484;
        public static final int play_prev_q = 2131558485;
        public static final int play_sub = 2131558486;
        public static final int play_subtitle = 2131558487;
        public static final int play_subtitle_on = 2131558488;
        public static final int play_time = 2131558489;
        public static final int playfooter = 2131558490;
        public static final int qbdd = 2131558491;
        public static final int qr = 2131558492;
        public static final int read_sep = 2131558493;
        public static final int record = 2131558494;
        public static final int record_active = 2131558495;
        public static final int record_ripple0 = 2131558496;
        public static final int record_ripple1 = 2131558497;
        public static final int record_ripple10 = 2131558498;
        public static final int record_ripple2 = 2131558499;
        public static final int record_ripple3 = 2131558500;
        public static final int record_ripple4 = 2131558501;
        public static final int record_ripple5 = 2131558502;
        public static final int record_ripple6 = 2131558503;
        public static final int record_ripple7 = 2131558504;
        public static final int record_ripple8 = 2131558505;
        public static final int record_ripple9 = 2131558506;
        public static final int record_voice = 2131558507;
        public static final int recorder = 2131558508;
        public static final int recorder_on_pause = 2131558509;
        public static final int recorder_on_play = 2131558510;
        public static final int recorder_pause = 2131558511;
        public static final int recorder_play = 2131558512;
        public static final int refresh = 2131558513;
        public static final int repeat = 2131558514;
        public static final int replay_album = 2131558515;
        public static final int return_albinfo = 2131558516;
        public static final int right = 2131558517;
        public static final int search = 2131558518;
        public static final int share = 2131558519;
        public static final int share_time_line = 2131558520;
        public static final int share_vip = 2131558521;
        public static final int share_wei_xin = 2131558522;
        public static final int shez = 2131558523;
        public static final int sign_credit_bg = 2131558524;
        public static final int sign_credit_close = 2131558525;
        public static final int single_album = 2131558526;
        public static final int success = 2131558527;
        public static final int user = 2131558528;
        public static final int user_active = 2131558529;
        public static final int usercenter = 2131558530;
        public static final int usercenter_recorder = 2131558531;
        public static final int video_pause = 2131558532;
        public static final int video_play = 2131558533;
        public static final int vip = 2131558534;
        public static final int vip_icon = 2131558535;
        public static final int voice_arrow = 2131558536;
        public static final int wait = 2131558537;
        public static final int wdfxz = 2131558538;
        public static final int wdsc = 2131558539;
        public static final int weixin_icon = 2131558540;
        public static final int weixin_pay = 2131558541;
        public static final int writer = 2131558542;
        public static final int xiaohe = 2131558543;
        public static final int xiaoxi = 2131558544;
        public static final int xiaoxi2 = 2131558545;
        public static final int youjiant = 2131558546;
        public static final int zan = 2131558547;
        public static final int zan_on = 2131558548;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689508;
        public static final int bottom_activity = 2131689510;
        public static final int bottom_album = 2131689511;
        public static final int bottom_category = 2131689512;
        public static final int bottom_home = 2131689513;
        public static final int bottom_play = 2131689514;
        public static final int bottom_user = 2131689516;
        public static final int no_storage_card = 2131689568;
        public static final int not_enough_space = 2131689569;
        public static final int preparing_card = 2131689584;
        public static final int query_keyword_placeholder = 2131689587;
        public static final int saving_image = 2131689588;
        public static final int system_error = 2131689593;
        public static final int toolBarFontSize = 2131689594;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131755015;
        public static final int ColorTranslucentTheme = 2131755209;
        public static final int DialogTheme = 2131755210;
        public static final int dialogTransparent = 2131755518;

        private style() {
        }
    }

    public static final class styleable {
        public static final int gifView_isGifImage = 0;
        public static final int roundedimageview_border_inside_color = 0;
        public static final int roundedimageview_border_outside_color = 1;
        public static final int roundedimageview_border_radius = 2;
        public static final int roundedimageview_border_thickness = 3;
        public static final int[] gifView = {R.attr.isGifImage};
        public static final int[] roundedimageview = {R.attr.border_inside_color, R.attr.border_outside_color, R.attr.border_radius, R.attr.border_thickness};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131886080;
        public static final int provider_paths = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
