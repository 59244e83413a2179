package com.dalneren.audio.mergeaudios;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;
    public static int ic_launcher_background = 0x7f050049;
    public static int purple_200 = 0x7f050060;
    public static int purple_500 = 0x7f050061;
    public static int purple_700 = 0x7f050062;
    public static int teal_200 = 0x7f05006f;
    public static int teal_700 = 0x7f050070;
    public static int white = 0x7f050075;

    private color() {}
  }

  public static final class drawable {
    public static int ic_adremoval = 0x7f07006f;
    public static int ic_audio_disk = 0x7f070070;
    public static int ic_double_chevron = 0x7f070077;
    public static int ic_folder = 0x7f070078;
    public static int ic_launcher_background = 0x7f070079;
    public static int ic_launcher_foreground = 0x7f07007a;
    public static int ic_music = 0x7f07007b;
    public static int ic_my_converted_audios = 0x7f07007c;
    public static int ic_pause = 0x7f07007d;
    public static int ic_play = 0x7f07007e;
    public static int ic_play_next = 0x7f07007f;
    public static int ic_play_previous = 0x7f070080;
    public static int ic_playstore = 0x7f070081;
    public static int ic_round_whatsapp_24 = 0x7f070082;
    public static int ic_song_note = 0x7f070083;
    public static int ic_telegram = 0x7f070084;
    public static int round_delete_24 = 0x7f070092;
    public static int round_edit_24 = 0x7f070093;
    public static int round_notifications_active_24 = 0x7f070094;
    public static int round_pause_24 = 0x7f070095;
    public static int round_play_arrow_24 = 0x7f070096;
    public static int round_share_24 = 0x7f070097;
    public static int shape_ad_attribution = 0x7f070098;

    private drawable() {}
  }

  public static final class font {
    public static int outfit_black = 0x7f080000;
    public static int outfit_bold = 0x7f080001;
    public static int outfit_extra_bold = 0x7f080002;
    public static int outfit_light = 0x7f080003;
    public static int outfit_medium = 0x7f080004;
    public static int outfit_regular = 0x7f080005;
    public static int outfit_semi_bold = 0x7f080006;

    private font() {}
  }

  public static final class id {
    public static int ad_flag = 0x7f09003a;

    private id() {}
  }

  public static final class layout {
    public static int view_button = 0x7f0c002c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int ad_banner_converted = 0x7f0f001b;
    public static int ad_banner_convertion = 0x7f0f001c;
    public static int ad_interticial = 0x7f0f001d;
    public static int ad_native_main = 0x7f0f001e;
    public static int ad_native_save = 0x7f0f001f;
    public static int ad_unit_id_start_app = 0x7f0f0020;
    public static int album = 0x7f0f0021;
    public static int all_audios = 0x7f0f0022;
    public static int an_error_occurred_while_merging = 0x7f0f0023;
    public static int an_error_occurred_while_trying_to_play_the_audio = 0x7f0f0024;
    public static int app_name = 0x7f0f0026;
    public static int app_name_alternative = 0x7f0f0027;
    public static int app_not_installed = 0x7f0f0028;
    public static int app_not_installed_message = 0x7f0f0029;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0038;
    public static int complete_operation = 0x7f0f004b;
    public static int confirm = 0x7f0f004c;
    public static int congratulations = 0x7f0f004d;
    public static int delete = 0x7f0f0070;
    public static int delete_audio = 0x7f0f0071;
    public static int description_audio_aac = 0x7f0f0072;
    public static int description_audio_ac3 = 0x7f0f0073;
    public static int description_audio_flac = 0x7f0f0074;
    public static int description_audio_m4a = 0x7f0f0075;
    public static int description_audio_mp3 = 0x7f0f0076;
    public static int description_audio_ogg = 0x7f0f0077;
    public static int description_audio_opus = 0x7f0f0078;
    public static int description_audio_wav = 0x7f0f0079;
    public static int do_you_really_want_to_delete = 0x7f0f007b;
    public static int enter_the_output_file_name = 0x7f0f007d;
    public static int explanation_how_to_grant_permission_audio = 0x7f0f0088;
    public static int explanation_how_to_grant_permission_files = 0x7f0f0089;
    public static int formats = 0x7f0f008d;
    public static int free_apps = 0x7f0f008e;
    public static int gcm_defaultSenderId = 0x7f0f008f;
    public static int google_api_key = 0x7f0f0090;
    public static int google_app_id = 0x7f0f0091;
    public static int google_crash_reporting_api_key = 0x7f0f0092;
    public static int google_storage_bucket = 0x7f0f0093;
    public static int grant = 0x7f0f0094;
    public static int incompatible_error_message = 0x7f0f0096;
    public static int incompatible_format = 0x7f0f0097;
    public static int instagram = 0x7f0f0099;
    public static int merge_audios = 0x7f0f009b;
    public static int merged_audios = 0x7f0f009c;
    public static int merging_audio = 0x7f0f009d;
    public static int merging_the_audio_this_may_take_a_while_please_wait = 0x7f0f009e;
    public static int more_options = 0x7f0f009f;
    public static int my_audios = 0x7f0f00a0;
    public static int name = 0x7f0f00a1;
    public static int no_audio_found = 0x7f0f00a6;
    public static int ok_i_get_it = 0x7f0f00b3;
    public static int open_settings = 0x7f0f00b5;
    public static int operation_canceled = 0x7f0f00b6;
    public static int others = 0x7f0f00b7;
    public static int path = 0x7f0f00b8;
    public static int permission_is_required = 0x7f0f00b9;
    public static int project_id = 0x7f0f00ba;
    public static int remaining_time = 0x7f0f00bd;
    public static int remove_ads = 0x7f0f00be;
    public static int rename = 0x7f0f00bf;
    public static int rename_audio = 0x7f0f00c0;
    public static int ringtone_set_successfully = 0x7f0f00c1;
    public static int search_audio = 0x7f0f00c9;
    public static int select_audio = 0x7f0f00cc;
    public static int select_the_audio = 0x7f0f00cd;
    public static int selected_audios = 0x7f0f00cf;
    public static int set_as_ringtone = 0x7f0f00d0;
    public static int setting_ringtone_permission = 0x7f0f00d1;
    public static int share = 0x7f0f00d2;
    public static int share_with = 0x7f0f00d3;
    public static int share_with_other = 0x7f0f00d4;
    public static int share_with_others = 0x7f0f00d5;
    public static int share_with_telegram = 0x7f0f00d6;
    public static int share_with_whatsapp = 0x7f0f00d7;
    public static int telegram = 0x7f0f00dd;
    public static int title_open_settings = 0x7f0f00eb;
    public static int tutorial_text = 0x7f0f00ee;
    public static int unable_to_delete_audio = 0x7f0f00ef;
    public static int unable_to_play_audio = 0x7f0f00f0;
    public static int unable_to_play_audios_with_this_file_format = 0x7f0f00f1;
    public static int unknown = 0x7f0f00f2;
    public static int what_would_you_like_to_do = 0x7f0f00f4;
    public static int whatsapp = 0x7f0f00f5;

    private string() {}
  }

  public static final class style {
    public static int Theme_MergeAudios = 0x7f100112;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120002;
    public static int provider_paths = 0x7f120006;

    private xml() {}
  }
}
