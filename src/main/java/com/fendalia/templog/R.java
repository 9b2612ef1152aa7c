package com.fendalia.templog;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int colorGreen = 2131099695;
        public static int colorNotificationBackground = 2131099696;
        public static int darkGray = 2131099697;
        public static int darkText = 2131099698;
        public static int dark_blue = 2131099699;
        public static int dark_red = 2131099700;
        public static int darker_red = 2131099701;
        public static int lightGray = 2131099750;
        public static int light_gray = 2131099751;
        public static int primaryColor = 2131100378;
        public static int primaryGreen = 2131100379;
        public static int table_border = 2131100400;
        public static int table_header_background = 2131100401;
        public static int text_color_primary = 2131100402;
        public static int text_color_secondary = 2131100403;
        public static int white = 2131100406;

        private color() {
        }
    }

    public static final class string {
        public static int AutoInscription = 2131755008;
        public static int Templog = 2131755009;
        public static int app_name = 2131755038;
        public static int changepw = 2131755046;
        public static int login_button_text = 2131755059;
        public static int login_title = 2131755060;
        public static int password_hint = 2131755161;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_TempLog = 2131820664;
        public static int GreenButton = 2131820835;
        public static int Theme_TempLog = 2131821171;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    public static final class layout {
        public static int activity_admin = 2131492892;
        public static int activity_autoinscr = 2131492893;
        public static int activity_change_psw = 2131492894;
        public static int activity_chart = 2131492895;
        public static int activity_client = 2131492896;
        public static int activity_info = 2131492897;
        public static int activity_login = 2131492898;
        public static int notification_item = 2131492968;

        private layout() {
        }
    }

    public static final class drawable {
        public static int date_input_background = 2131230850;
        public static int edit_text_background = 2131230856;
        public static int ic_launcher_background = 2131230861;
        public static int ic_launcher_foreground = 2131230862;
        public static int input_background = 2131230871;
        public static int logo = 2131230872;
        public static int question = 2131230945;
        public static int smart = 2131230946;
        public static int spinner_background = 2131230947;
        public static int table_border = 2131230948;

        private drawable() {
        }
    }

    public static final class id {
        public static int Status = 2131296268;
        public static int addressInput = 2131296328;
        public static int appTitle = 2131296338;
        public static int borneInput = 2131296352;
        public static int bottom_right_question = 2131296354;
        public static int btnFilter = 2131296359;
        public static int btnLogout = 2131296360;
        public static int change_password_button = 2131296374;
        public static int changepwrd = 2131296375;
        public static int clientIdInput = 2131296381;
        public static int clientNameInput = 2131296382;
        public static int company_logo = 2131296388;
        public static int confirm_password_input = 2131296391;
        public static int dateFilterContainer = 2131296406;
        public static int details_table = 2131296419;
        public static int error_message = 2131296449;
        public static int etFromDate = 2131296450;
        public static int etToDate = 2131296451;
        public static int formLayout = 2131296469;
        public static int lineChart = 2131296510;
        public static int logDataContainer = 2131296514;
        public static int login_button = 2131296515;
        public static int login_title = 2131296516;
        public static int logoImage = 2131296517;
        public static int logo_container = 2131296518;
        public static int logoutButton = 2131296519;
        public static int main = 2131296521;
        public static int new_password_input = 2131296591;
        public static int notificationContainer = 2131296597;
        public static int old_password_input = 2131296602;
        public static int passwordInput = 2131296628;
        public static int password_input = 2131296629;
        public static int phone1Input = 2131296635;
        public static int phone2Input = 2131296636;
        public static int photoView = 2131296637;
        public static int pikInput = 2131296638;
        public static int smsService = 2131296689;
        public static int startServicebtn = 2131296709;
        public static int station = 2131296714;
        public static int stationAndState = 2131296715;
        public static int stationBorne = 2131296716;
        public static int stationPik = 2131296717;
        public static int subscriptionDateInput = 2131296782;
        public static int titleText = 2131296756;
        public static int txtApplianceTime = 2131296770;
        public static int txtLogTime = 2131296771;
        public static int txtNotificationContent = 2131296772;
        public static int txtTemperature = 2131296773;
        public static int txtWelcome = 2131296774;
        public static int user = 2131296780;
        public static int username = 2131296781;

        private id() {
        }
    }

    public static final class array {
        public static int sms_spinner_items = 2130903040;

        private array() {
        }
    }
}
