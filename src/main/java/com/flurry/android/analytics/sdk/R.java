package com.flurry.android.analytics.sdk;

public final class R {
   private R(){}

   public static final class attr {

       private attr() {}

       public static int alpha = 2130968620;
       public static int font = 2130969065;
       public static int fontProviderAuthority = 2130969067;
       public static int fontProviderCerts = 2130969068;
       public static int fontProviderFetchStrategy = 2130969070;
       public static int fontProviderFetchTimeout = 2130969071;
       public static int fontProviderPackage = 2130969072;
       public static int fontProviderQuery = 2130969073;
       public static int fontStyle = 2130969075;
       public static int fontVariationSettings = 2130969076;
       public static int fontWeight = 2130969077;
       public static int ttcIndex = 2130969729;

   }


   public static final class bool {

       private bool() {}

       public static int abc_action_bar_embed_tabs = 2131034112;

   }


   public static final class color {

       private color() {}

       public static int notification_action_color_filter = 2131100426;
       public static int notification_icon_bg_color = 2131100427;
       public static int notification_material_background_media_default_color = 2131100428;
       public static int primary_text_default_material_dark = 2131100433;
       public static int ripple_material_light = 2131100438;
       public static int secondary_text_default_material_dark = 2131100439;
       public static int secondary_text_default_material_light = 2131100440;

   }


    public static final class dimen {

        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165272;
        public static int compat_button_inset_vertical_material = 2131165273;
        public static int compat_button_padding_horizontal_material = 2131165274;
        public static int compat_button_padding_vertical_material = 2131165275;
        public static int compat_control_corner_material = 2131165276;
        public static int compat_notification_large_icon_max_height = 2131165277;
        public static int compat_notification_large_icon_max_width = 2131165278;
        public static int notification_action_icon_size = 2131165968;
        public static int notification_action_text_size = 2131165969;
        public static int notification_big_circle_margin = 2131165970;
        public static int notification_content_margin_start = 2131165971;
        public static int notification_large_icon_height = 2131165972;
        public static int notification_large_icon_width = 2131165973;
        public static int notification_main_column_padding_top = 2131165974;
        public static int notification_media_narrow_margin = 2131165975;
        public static int notification_right_icon_size = 2131165976;
        public static int notification_right_side_padding_top = 2131165977;
        public static int notification_small_icon_background_padding = 2131165978;
        public static int notification_small_icon_size_as_large = 2131165979;
        public static int notification_subtext_size = 2131165980;
        public static int notification_top_pad = 2131165981;
        public static int notification_top_pad_large_text = 2131165982;

    }


   public static final class drawable {

       private drawable() {}

       public static int notification_action_background = 2131231189;
       public static int notification_bg = 2131231190;
       public static int notification_bg_low = 2131231191;
       public static int notification_bg_low_normal = 2131231192;
       public static int notification_bg_low_pressed = 2131231193;
       public static int notification_bg_normal = 2131231194;
       public static int notification_bg_normal_pressed = 2131231195;
       public static int notification_icon_background = 2131231196;
       public static int notification_template_icon_bg = 2131231198;
       public static int notification_template_icon_low_bg = 2131231199;
       public static int notification_tile_bg = 2131231200;
       public static int notify_panel_notification_icon_bg = 2131231201;

   }


   public static final class id {

       private id() {}

       public static int accessibility_action_clickable_span = 2131296272;
       public static int accessibility_custom_action_0 = 2131296273;
       public static int accessibility_custom_action_1 = 2131296274;
       public static int accessibility_custom_action_10 = 2131296275;
       public static int accessibility_custom_action_11 = 2131296276;
       public static int accessibility_custom_action_12 = 2131296277;
       public static int accessibility_custom_action_13 = 2131296278;
       public static int accessibility_custom_action_14 = 2131296279;
       public static int accessibility_custom_action_15 = 2131296280;
       public static int accessibility_custom_action_16 = 2131296281;
       public static int accessibility_custom_action_17 = 2131296282;
       public static int accessibility_custom_action_18 = 2131296283;
       public static int accessibility_custom_action_19 = 2131296284;
       public static int accessibility_custom_action_2 = 2131296285;
       public static int accessibility_custom_action_20 = 2131296286;
       public static int accessibility_custom_action_21 = 2131296287;
       public static int accessibility_custom_action_22 = 2131296288;
       public static int accessibility_custom_action_23 = 2131296289;
       public static int accessibility_custom_action_24 = 2131296290;
       public static int accessibility_custom_action_25 = 2131296291;
       public static int accessibility_custom_action_26 = 2131296292;
       public static int accessibility_custom_action_27 = 2131296293;
       public static int accessibility_custom_action_28 = 2131296294;
       public static int accessibility_custom_action_29 = 2131296295;
       public static int accessibility_custom_action_3 = 2131296296;
       public static int accessibility_custom_action_30 = 2131296297;
       public static int accessibility_custom_action_31 = 2131296298;
       public static int accessibility_custom_action_4 = 2131296299;
       public static int accessibility_custom_action_5 = 2131296300;
       public static int accessibility_custom_action_6 = 2131296301;
       public static int accessibility_custom_action_7 = 2131296302;
       public static int accessibility_custom_action_8 = 2131296303;
       public static int accessibility_custom_action_9 = 2131296304;
       public static int action0 = 2131296316;
       public static int action_container = 2131296324;
       public static int action_divider = 2131296326;
       public static int action_image = 2131296327;
       public static int action_text = 2131296333;
       public static int actions = 2131296334;
       public static int async = 2131296347;
       public static int blocking = 2131296357;
       public static int cancel_action = 2131296658;
       public static int chronometer = 2131296669;
       public static int dialog_button = 2131296704;
       public static int end_padder = 2131296729;
       public static int forever = 2131296810;
       public static int icon = 2131296872;
       public static int icon_group = 2131296873;
       public static int info = 2131296887;
       public static int italic = 2131296891;
       public static int line1 = 2131296978;
       public static int line3 = 2131296979;
       public static int media_actions = 2131297080;
       public static int normal = 2131297142;
       public static int notification_background = 2131297143;
       public static int notification_main_column = 2131297144;
       public static int notification_main_column_container = 2131297145;
       public static int right_icon = 2131297195;
       public static int right_side = 2131297196;
       public static int status_bar_latest_event_content = 2131297266;
       public static int tag_accessibility_actions = 2131297306;
       public static int tag_accessibility_clickable_spans = 2131297307;
       public static int tag_accessibility_heading = 2131297308;
       public static int tag_accessibility_pane_title = 2131297309;
       public static int tag_screen_reader_focusable = 2131297314;
       public static int tag_transition_group = 2131297317;
       public static int tag_unhandled_key_event_manager = 2131297318;
       public static int tag_unhandled_key_listeners = 2131297319;
       public static int text = 2131297321;
       public static int text2 = 2131297322;
       public static int time = 2131297337;
       public static int title = 2131297338;

   }


    public static final class integer {

        private integer() {}

        public static int cancel_button_image_alpha = 2131361796;
        public static int status_bar_notification_info_maxnum = 2131361860;

    }


    public static final class layout {

        private layout() {}

        public static int custom_dialog = 2131492930;
        public static int notification_action = 2131493001;
        public static int notification_action_tombstone = 2131493002;
        public static int notification_media_action = 2131493003;
        public static int notification_media_cancel_action = 2131493004;
        public static int notification_template_big_media = 2131493005;
        public static int notification_template_big_media_custom = 2131493006;
        public static int notification_template_big_media_narrow = 2131493007;
        public static int notification_template_big_media_narrow_custom = 2131493008;
        public static int notification_template_custom_big = 2131493009;
        public static int notification_template_icon_group = 2131493010;
        public static int notification_template_lines_media = 2131493011;
        public static int notification_template_media = 2131493012;
        public static int notification_template_media_custom = 2131493013;
        public static int notification_template_part_chronometer = 2131493014;
        public static int notification_template_part_time = 2131493015;

    }


    public static final class string {

        private string() {}

        public static int status_bar_notification_info_overflow = 2131886942;

    }


    public static final class style {

        private style() {}

        public static int TextAppearance_Compat_Notification = 2131952080;
        public static int TextAppearance_Compat_Notification_Info = 2131952081;
        public static int TextAppearance_Compat_Notification_Info_Media = 2131952082;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952083;
        public static int TextAppearance_Compat_Notification_Line2_Media = 2131952084;
        public static int TextAppearance_Compat_Notification_Media = 2131952085;
        public static int TextAppearance_Compat_Notification_Time = 2131952086;
        public static int TextAppearance_Compat_Notification_Time_Media = 2131952087;
        public static int TextAppearance_Compat_Notification_Title = 2131952088;
        public static int TextAppearance_Compat_Notification_Title_Media = 2131952089;
        public static int Widget_Compat_NotificationActionContainer = 2131952450;
        public static int Widget_Compat_NotificationActionText = 2131952451;

    }


	public static final class styleable {

		private styleable() {}

		public static int ColorStateListItem_alpha = 3;
		public static int ColorStateListItem_android_alpha = 1;
		public static int ColorStateListItem_android_color;
		public static int ColorStateListItem_android_lStar = 2;
		public static int ColorStateListItem_lStar = 4;
		public static int FontFamilyFont_android_font;
		public static int FontFamilyFont_android_fontStyle = 2;
		public static int FontFamilyFont_android_fontVariationSettings = 4;
		public static int FontFamilyFont_android_fontWeight = 1;
		public static int FontFamilyFont_android_ttcIndex = 3;
		public static int FontFamilyFont_font = 5;
		public static int FontFamilyFont_fontStyle = 6;
		public static int FontFamilyFont_fontVariationSettings = 7;
		public static int FontFamilyFont_fontWeight = 8;
		public static int FontFamilyFont_ttcIndex = 9;
		public static int FontFamily_fontProviderAuthority;
		public static int FontFamily_fontProviderCerts = 1;
		public static int FontFamily_fontProviderFallbackQuery = 2;
		public static int FontFamily_fontProviderFetchStrategy = 3;
		public static int FontFamily_fontProviderFetchTimeout = 4;
		public static int FontFamily_fontProviderPackage = 5;
		public static int FontFamily_fontProviderQuery = 6;
		public static int FontFamily_fontProviderSystemFontFamily = 7;
		public static int GradientColorItem_android_color;
		public static int GradientColorItem_android_offset = 1;
		public static int GradientColor_android_centerColor = 7;
		public static int GradientColor_android_centerX = 3;
		public static int GradientColor_android_centerY = 4;
		public static int GradientColor_android_endColor = 1;
		public static int GradientColor_android_endX = 10;
		public static int GradientColor_android_endY = 11;
		public static int GradientColor_android_gradientRadius = 5;
		public static int GradientColor_android_startColor;
		public static int GradientColor_android_startX = 8;
		public static int GradientColor_android_startY = 9;
		public static int GradientColor_android_tileMode = 6;
		public static int GradientColor_android_type = 2;
		public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968620, 2130969166};
		public static int[] FontFamily = {2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072,
				2130969073, 2130969074};
		public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969065, 2130969075,
				2130969076, 2130969077, 2130969729};
		public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
				16843275, 16844048, 16844049, 16844050, 16844051};
		public static int[] GradientColorItem = {16843173, 16844052};

	}

}
