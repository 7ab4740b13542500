package org.fendetra.bookmarkhome;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040000;
        public static final int fade_in=0x7f040001;
        public static final int fade_out=0x7f040002;
        public static final int grow_from_bottom=0x7f040003;
        public static final int grow_from_bottomleft_to_topright=0x7f040004;
        public static final int grow_from_bottomright_to_topleft=0x7f040005;
        public static final int grow_from_top=0x7f040006;
        public static final int grow_from_topleft_to_bottomright=0x7f040007;
        public static final int grow_from_topright_to_bottomleft=0x7f040008;
        public static final int pump_bottom=0x7f040009;
        public static final int pump_top=0x7f04000a;
        public static final int shrink_from_bottom=0x7f04000b;
        public static final int shrink_from_bottomleft_to_topright=0x7f04000c;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000d;
        public static final int shrink_from_top=0x7f04000e;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000f;
        public static final int shrink_from_topright_to_bottomleft=0x7f040010;
    }
    public static final class array {
        public static final int pref_default_screen_choices=0x7f0a0002;
        public static final int pref_default_screen_values=0x7f0a0003;
        public static final int pref_dock_color_choices=0x7f0a0000;
        public static final int pref_dock_color_values=0x7f0a0001;
        public static final int sort_orders=0x7f0a0004;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010008;
        public static final int boardAngle=0x7f010005;
        public static final int boardEndColor=0x7f010007;
        public static final int boardHeight=0x7f010004;
        public static final int boardStartColor=0x7f010006;
        public static final int keywords=0x7f01000b;
        public static final int primaryTextColor=0x7f010009;
        public static final int refreshInterval=0x7f01000c;
        public static final int scale=0x7f010001;
        public static final int scaleX=0x7f010002;
        public static final int scaleY=0x7f010003;
        public static final int secondaryTextColor=0x7f01000a;
        public static final int title=0x7f010000;
    }
    public static final class color {
        public static final int actionbar_background_end=0x7f060003;
        public static final int actionbar_background_item_pressed_end=0x7f060005;
        public static final int actionbar_background_item_pressed_start=0x7f060004;
        public static final int actionbar_background_start=0x7f060002;
        public static final int actionbar_separator=0x7f060000;
        public static final int actionbar_title=0x7f060001;
        public static final int bookmark_icon_background=0x7f060009;
        public static final int bookmark_icon_border=0x7f060008;
        public static final int current_screen_indicator=0x7f060011;
        public static final int favicon_background=0x7f06000f;
        public static final int folder_background=0x7f06000b;
        public static final int folder_background_border=0x7f06000c;
        public static final int folder_icon_background=0x7f06000d;
        public static final int folder_icon_border=0x7f06000e;
        public static final int folder_title=0x7f06000a;
        public static final int icon_progressbar_background=0x7f060007;
        public static final int icon_title=0x7f060006;
        public static final int screen_indicator=0x7f060010;
    }
    public static final class dimen {
        public static final int actionbar_height=0x7f070000;
        public static final int actionbar_item_height=0x7f070001;
        public static final int actionbar_item_width=0x7f070002;
        public static final int dock_board_height=0x7f07000f;
        public static final int dock_height=0x7f07000e;
        public static final int folder_content_icon_size=0x7f07000c;
        public static final int folder_shadow_radius=0x7f07000d;
        public static final int icon_radius=0x7f070008;
        public static final int icon_radius_small=0x7f070009;
        public static final int icon_shadow_radius=0x7f07000a;
        public static final int icon_size=0x7f070007;
        public static final int item_height=0x7f070005;
        public static final int item_width=0x7f070004;
        public static final int min_icon_space=0x7f070006;
        public static final int statusbar_height=0x7f070003;
        public static final int title_shadow_radius=0x7f07000b;
        public static final int screen_indicator_radius=0x7f070010;
        public static final int screen_indicator_space=0x7f070011;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020000;
        public static final int action_item_selected=0x7f020001;
        public static final int actionbar_back_indicator=0x7f020002;
        public static final int actionbar_background=0x7f020003;
        public static final int actionbar_btn=0x7f020004;
        public static final int actionbar_btn_normal=0x7f020005;
        public static final int actionbar_btn_pressed=0x7f020006;
        public static final int app_web_browser_sm=0x7f020007;
        public static final int arrow_down=0x7f020008;
        public static final int arrow_up=0x7f020009;
        public static final int blank=0x7f02000a;
        public static final int bookmark_icon_background=0x7f02000b;
        public static final int bookmark_icon_background_small=0x7f02000c;
        public static final int folder_background=0x7f02000d;
        public static final int folder_icon_background=0x7f02000e;
        public static final int folder_icon_background_small=0x7f02000f;
        public static final int history_favicon_background=0x7f020010;
        public static final int ic_action_list=0x7f020011;
        public static final int ic_action_sort_by_size=0x7f020012;
        public static final int ic_dialog_menu_generic=0x7f020013;
        public static final int ic_list_bookmark=0x7f020014;
        public static final int ic_menu_home=0x7f020015;
        public static final int icon=0x7f020016;
        public static final int icon_progressbar_background=0x7f020017;
        public static final int popup=0x7f020018;
        public static final int translucent_background=0x7f020019;
    }
    public static final class id {
        public static final int actionbar=0x7f0d0019;
        public static final int actionbar_actions=0x7f0d0008;
        public static final int actionbar_home=0x7f0d0003;
        public static final int actionbar_home_bg=0x7f0d0005;
        public static final int actionbar_home_btn=0x7f0d0006;
        public static final int actionbar_home_is_back=0x7f0d0007;
        public static final int actionbar_home_logo=0x7f0d0004;
        public static final int actionbar_item=0x7f0d000b;
        public static final int actionbar_progress=0x7f0d0009;
        public static final int actionbar_title=0x7f0d000a;
        public static final int ad=0x7f0d001a;
        public static final int add_item=0x7f0d002f;
        public static final int add_item_input=0x7f0d0026;
        public static final int add_item_select=0x7f0d0025;
        public static final int add_shortcut=0x7f0d002a;
        public static final int arrow_down=0x7f0d0024;
        public static final int arrow_up=0x7f0d0023;
        public static final int container=0x7f0d0017;
        public static final int content=0x7f0d0018;
        public static final int delete_item=0x7f0d002c;
        public static final int dock=0x7f0d001e;
        public static final int draglayer=0x7f0d001c;
        public static final int edit_item=0x7f0d0027;
        public static final int export_bookmarks=0x7f0d0033;
        public static final int favicon=0x7f0d000f;
        public static final int icon=0x7f0d0000;
        public static final int iconimage=0x7f0d0014;
        public static final int iconimagecontainer=0x7f0d0013;
        public static final int import_bookmarks=0x7f0d0032;
        public static final int leftSpacer=0x7f0d001f;
        public static final int list=0x7f0d0012;
        public static final int negative_button=0x7f0d000e;
        public static final int open_in=0x7f0d0028;
        public static final int page=0x7f0d001b;
        public static final int positive_button=0x7f0d000d;
        public static final int preferences=0x7f0d002e;
        public static final int progressbar=0x7f0d0011;
        public static final int rightSpacer=0x7f0d0020;
        public static final int screen=0x7f0d0002;
        public static final int screencontainer=0x7f0d001d;
        public static final int scroller=0x7f0d0021;
        public static final int share_link=0x7f0d002b;
        public static final int show_home=0x7f0d002d;
        public static final int show_list=0x7f0d0030;
        public static final int title=0x7f0d0001;
        public static final int titleview=0x7f0d0015;
        public static final int tracks=0x7f0d0022;
        public static final int update_icon=0x7f0d0029;
        public static final int uri=0x7f0d000c;
        public static final int uri_label=0x7f0d0016;
        public static final int url=0x7f0d0010;
        public static final int wallpaper=0x7f0d0031;
    }
    public static final class layout {
        public static final int action_item=0x7f030000;
        public static final int actionbar=0x7f030001;
        public static final int actionbar_item=0x7f030002;
        public static final int ad=0x7f030003;
        public static final int add_item_input=0x7f030004;
        public static final int add_item_list_item=0x7f030005;
        public static final int add_item_select=0x7f030006;
        public static final int bookmark_icon=0x7f030007;
        public static final int bookmark_item=0x7f030008;
        public static final int create_shortcut=0x7f030009;
        public static final int edit_item=0x7f03000a;
        public static final int folder=0x7f03000b;
        public static final int folder_icon=0x7f03000c;
        public static final int folder_item=0x7f03000d;
        public static final int icon_progressbar=0x7f03000e;
        public static final int list=0x7f03000f;
        public static final int list_bookmark_item=0x7f030010;
        public static final int list_bookmark_item_single_line=0x7f030011;
        public static final int list_folder_item=0x7f030012;
        public static final int list_folder_item_single_line=0x7f030013;
        public static final int list_heading=0x7f030014;
        public static final int list_item=0x7f030015;
        public static final int list_item_single_line=0x7f030016;
        public static final int main=0x7f030017;
        public static final int open_in_list=0x7f030018;
        public static final int open_in_list_item=0x7f030019;
        public static final int popup=0x7f03001a;
        public static final int preferences=0x7f03001b;
        public static final int screen=0x7f03001c;
        public static final int shortcut_list_item=0x7f03001d;
    }
    public static final class menu {
        public static final int add_item_context=0x7f0c0000;
        public static final int bookmark_context=0x7f0c0001;
        public static final int folder_context=0x7f0c0002;
        public static final int list_options=0x7f0c0003;
        public static final int main_options=0x7f0c0004;
    }
    public static final class plurals {
        public static final int export_bookmarks_result=0x7f0b0001;
        public static final int import_bookmarks_result=0x7f0b0000;
    }
    public static final class string {
        public static final int actionbar_activity_not_found=0x7f080001;
        public static final int add_item=0x7f080003;
        public static final int add_item_input=0x7f080005;
        public static final int add_item_select=0x7f080004;
        public static final int add_message=0x7f080017;
        public static final int add_shortcut=0x7f080009;
        public static final int add_title=0x7f08000f;
        public static final int app_name=0x7f080000;
        public static final int cancel=0x7f08000d;
        public static final int create_shortcut_title=0x7f080014;
        public static final int creating_icons=0x7f080020;
        public static final int delete_bookmark_title=0x7f080012;
        public static final int delete_folder_title=0x7f080013;
        public static final int delete_item=0x7f080007;
        public static final int delete_message=0x7f080016;
        public static final int disconnected=0x7f080021;
        public static final int edit_bookmark_title=0x7f080010;
        public static final int edit_folder_title=0x7f080011;
        public static final int edit_item=0x7f080006;
        public static final int error_invalid_url=0x7f08001e;
        public static final int error_required=0x7f08001d;
        public static final int export_bookmarks=0x7f08002b;
        public static final int export_bookmarks_message=0x7f08002c;
        public static final int hint_folder_title=0x7f08001b;
        public static final int hint_http=0x7f08001c;
        public static final int import_bookmarks=0x7f080029;
        public static final int import_bookmarks_message=0x7f08002a;
        public static final int import_export=0x7f080027;
        public static final int import_export_condensed=0x7f080028;
        public static final int menu=0x7f080002;
        public static final int none=0x7f08000e;
        public static final int ok=0x7f08000c;
        public static final int open_in=0x7f080008;
        public static final int open_in_title=0x7f080015;
        public static final int pref_auto_adjust_of_lines=0x7f080038;
        public static final int pref_auto_adjust_of_lines_summary=0x7f080039;
        public static final int pref_auto_exit=0x7f08003a;
        public static final int pref_auto_exit_summary=0x7f08003b;
        public static final int pref_default_screen=0x7f080036;
        public static final int pref_default_screen_summary=0x7f080037;
        public static final int pref_dock_color=0x7f080032;
        public static final int pref_dock_opacity=0x7f080033;
        public static final int pref_show_open_menu_icon=0x7f080030;
        public static final int pref_show_open_menu_icon_summary=0x7f080031;
        public static final int pref_show_screen_indicator=0x7f08002e;
        public static final int pref_show_screen_indicator_summary=0x7f08002f;
        public static final int pref_use_shared_wallpaper=0x7f08003c;
        public static final int pref_use_shared_wallpaper_summary=0x7f08003d;
        public static final int pref_use_touch_icon=0x7f080034;
        public static final int pref_use_touch_icon_summary=0x7f080035;
        public static final int preferences=0x7f08002d;
        public static final int progress_message=0x7f080022;
        public static final int share_link=0x7f08000a;
        public static final int share_title=0x7f08000b;
        public static final int shortcut_created=0x7f08001f;
        public static final int show_home=0x7f080023;
        public static final int show_list=0x7f080024;
        public static final int sort_list=0x7f080025;
        public static final int title_label=0x7f080018;
        public static final int update_icon=0x7f08001a;
        public static final int uri_label=0x7f080019;
        public static final int wallpaper=0x7f080026;
    }
    public static final class style {
        public static final int ActionBar=0x7f090000;
        public static final int ActionBarHomeItem=0x7f090002;
        public static final int ActionBarHomeLogo=0x7f090003;
        public static final int ActionBarItem=0x7f090001;
        public static final int ActionBarProgressBar=0x7f090004;
        public static final int Animations=0x7f090005;
        public static final int Animations_PopDownMenu=0x7f090006;
        public static final int Animations_PopDownMenu_Center=0x7f090007;
        public static final int Animations_PopDownMenu_Left=0x7f090008;
        public static final int Animations_PopDownMenu_Reflect=0x7f09000a;
        public static final int Animations_PopDownMenu_Right=0x7f090009;
        public static final int Animations_PopUpMenu=0x7f09000b;
        public static final int Animations_PopUpMenu_Center=0x7f09000c;
        public static final int Animations_PopUpMenu_Left=0x7f09000d;
        public static final int Animations_PopUpMenu_Reflect=0x7f09000f;
        public static final int Animations_PopUpMenu_Right=0x7f09000e;
        public static final int Theme_BookmarkList=0x7f090010;
    }
    public static final class styleable {
        public static final int ActionBar_title=0;
        public static final int[] ActionBar = {
            0x7f010000
        };
        public static final int Dock_boardAngle=1;
        public static final int Dock_boardEndColor=3;
        public static final int Dock_boardHeight=0;
        public static final int Dock_boardStartColor=2;
        public static final int[] Dock = {
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int Scale_scale=0;
        public static final int Scale_scaleX=1;
        public static final int Scale_scaleY=2;
        public static final int[] Scale = {
            0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c
        };
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
