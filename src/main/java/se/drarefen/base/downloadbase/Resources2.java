/*
 * Holds integer resource identifiers as static final fields in three nested holder classes, each
 * filling its fields in a static initializer. Because the values are assigned in static blocks
 * rather than in the declarations, the fields are not compile-time constants. Code that reads them
 * triggers initialization of the holder class and reads the field at run time, and the fields
 * cannot be used as switch case labels. Each field is assigned exactly once, so its value never
 * changes after the holder class is initialized.
 */
package se.drarefen.base.downloadbase;

public final class Resources2 {
	public static final class IdRes {
		public static final int members_only_textview;
		public static final int members_only_webview;
		public static final int username;

		public IdRes() {
			super();
		}

		static {
			members_only_textview = 2131493057;
			members_only_webview = 2131493056;
			username = 2131493058;
		}
	}

	public static final class LayoutRes {
		public static final int choose_activity;
		public static final int members_only;

		public LayoutRes() {
			super();
		}

		static {
			choose_activity = 2130968608;
			members_only = 2130968630;
		}
	}

	public static final class StringRes {
		public static final int app_name;
		public static final int app_not_available;
		public static final int cancel;
		public static final int choose_language;
		public static final int connecting;
		public static final int download;
		public static final int download_failed_title;
		public static final int download_ready_title;
		public static final int downloading_file;
		public static final int email_address;
		public static final int error;
		public static final int lang_bp;
		public static final int lang_de;
		public static final int lang_dk;
		public static final int lang_en;
		public static final int lang_es;
		public static final int lang_fi;
		public static final int lang_fr;
		public static final int lang_it;
		public static final int lang_nl;
		public static final int lang_no;
		public static final int lang_sv;
		public static final int language;
		public static final int languagecode;
		public static final int members_only;
		public static final int members_only_description;
		public static final int menu_chosen_language;
		public static final int menu_empty_cache;
		public static final int no;
		public static final int not_connected;
		public static final int ok;
		public static final int refresh;
		public static final int retrieve_list;
		public static final int upgrade_neccessary;
		public static final int yes;

		public StringRes() {
			super();
		}

		static {
			app_name = 2131099697;
			app_not_available = 2131099698;
			cancel = 2131099709;
			choose_language = 2131099710;
			connecting = 2131099719;
			download = 2131099730;
			download_failed_title = 2131099731;
			download_ready_title = 2131099732;
			downloading_file = 2131099733;
			email_address = 2131099736;
			error = 2131099738;
			lang_bp = 2131099767;
			lang_de = 2131099768;
			lang_dk = 2131099769;
			lang_en = 2131099770;
			lang_es = 2131099771;
			lang_fi = 2131099772;
			lang_fr = 2131099773;
			lang_it = 2131099774;
			lang_nl = 2131099775;
			lang_no = 2131099776;
			lang_sv = 2131099777;
			language = 2131099778;
			languagecode = 2131099779;
			members_only = 2131099781;
			members_only_description = 2131099782;
			menu_chosen_language = 2131099783;
			menu_empty_cache = 2131099786;
			no = 2131099798;
			not_connected = 2131099800;
			ok = 2131099801;
			refresh = 2131099819;
			retrieve_list = 2131099822;
			upgrade_neccessary = 2131099877;
			yes = 2131099880;
		}
	}

	/**
	 * Resources2 has no fields of its own; only its nested classes carry values.
	 */
	public Resources2() {
		super();
	}
}
