/*
 * Holds build flags and shared string and number constants read across the app. BUILD_FOR_AMAZON
 * is derived from androidDeviceType, so changing that one value switches the build variant.
 * BUILD_FOR_PRODUCTION makes ICVLog.D drop debug messages, and TAG is the tag every ICVLog call
 * writes under. The rest are key names, version strings, theme codes and counts used elsewhere.
 */
package com.alnolia.utilities;

import com.alnolia.model.account.SignUp;

public class Constants {

	public static final boolean FORCE_LANDSCAPE = false;
	/**
	 * With ANDROID_GOOGL here, BUILD_FOR_AMAZON below evaluates to false.
	 */
	public static final SignUp.RegisteredFrom androidDeviceType = SignUp.RegisteredFrom.ANDROID_GOOGL;

	/**
	 * While true, ICVLog.D returns before logging anything.
	 */
	public static final boolean BUILD_FOR_PRODUCTION = true;
	/**
	 * True only when androidDeviceType is ANDROID_AMZN.
	 */
	public static final boolean BUILD_FOR_AMAZON = androidDeviceType == SignUp.RegisteredFrom.ANDROID_AMZN;

	public static final String TAG = "iCV Resume";
	public static final String ANDROID = "Android";

	public static final String EUROPASS = "europass";

	public static final String VERSION_SCHEMA = "2.1";
	public static final String VERSION_FONTS = "1.1";
	public static final String VERSION_COLORS = "1";
	public static final String VERSION_SUPPORTED_LANGUAGES = "1";
	public static final String VERSION_OTHER_LANGUAGES = "1";
	public static final String VERSION_DATE_FORMATS = "1";
	public static final String VERSION_DEFAULT_PROFILE = "1.8";
	public static final String VERSION_MODELS = "1";
	public static final String MANUAL = "MANUAL";
	public static final String PREMIUM = "PREMIUM";

	/**
	 * Theme codes; Settings stores a purchase flag under PURCHASED_THEME followed by a code, so a
	 * code like this one gives the key PURCHASED_THEMEeuropeo.
	 */
	public static final String THEME_EUROPEO = "europeo";
	public static final String THEME_EUROPEO_2 = "europeo2";

	/**
	 * All three constants hold the same address.
	 */
	public static final String URL_LICENSE = "http://www.linkedin.com/legal/privacy-policy?trk=hb_ft_priv";
	public static final String URL_EULA = "http://www.linkedin.com/legal/privacy-policy?trk=hb_ft_priv";
	public static final String URL_PRIVACY_POLICY = "http://www.linkedin.com/legal/privacy-policy?trk=hb_ft_priv";

	/**
	 * The string value itself is the lookup key, so the writing side and the reading side must use
	 * the same constant.
	 */
	public static final String EXTRA_SELECTED_TAB = "selected_tab";
	public static final String EXTRA_PROFILE_CLIENT_KEY = "profile_client_key";

	public static final String EXTRA_PROFILE_SECTION = "profile_section";
	public static final String EXTRA_PROFILE_SECTION_ROW = "profile_section_row";

	public static final String EXTRA_PROFILE_CUSTOM_SECTION = "profile_custom_section";
	public static final String EXTRA_PROFILE_CUSTOM_SECTION_ITEM = "profile_custom_section_item";
	public static final String EXTRA_PROFILE_PARENT_SECTION_ROW = "profile_parent_section_row";
	public static final String EXTRA_PROFILE_ENTITY_PARENT_CLIENT_KEY = "profile_entity_parent_client_key";
	public static final String EXTRA_PROFILE_ENTITY_CLIENT_KEY = "profile_entity_client_key";

	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_ATTR = "attr";

	/**
	 * Date pattern for default profile names: unpadded day, abbreviated month, two-digit year, an
	 * underscore, then the 24-hour hour and minutes.
	 */
	public static final String PROFILE_DEFAULT_NAME_FORMAT = "dMMMyy_HHmm";

	/**
	 * These values are short forms of the constant names; changing a value means entries already
	 * stored under the old string are no longer found.
	 */
	public static final String KEY_SETTINGS_PRIVACY_MODIFIED = "privacyMod";
	public static final String KEY_SETTINGS_PRIVACY_DEFAULT = "privacyDef";

	public static final String KEY_SETTINGS_FILE_NAME = "name";

	public static final String KEY_SETTINGS_FMT_LABEL = "fmtLabel";
	public static final String KEY_SETTINGS_FMT_NAME = "fmtName";
	public static final String KEY_SETTINGS_FMT_VALUE = "fmtValue";
	public static final String KEY_SETTINGS_FMT_LIST = "fmtDtos";

	public static final String KEY_SETTINGS_OFFSET_LABEL = "offLabel";
	public static final String KEY_SETTINGS_OFFSET_NAME = "offName";
	public static final String KEY_SETTINGS_OFFSET_VALUE = "offValue";

	public static final String KEY_SETTINGS_PRINT_LABEL = "printLabel";
	public static final String KEY_SETTINGS_PRINT_NAME = "printName";
	public static final String KEY_SETTINGS_PRINT_VALUE = "printValue";
	public static final String KEY_SETTINGS_PRINT_OFFSET_LIST = "printOffDtos";

	public static final String KEY_SETTINGS_FONT_SIZE = "cvFontsize";
	public static final String KEY_SETTINGS_FONT_NAME = "currentFontName";
	public static final String KEY_SETTINGS_FONT_PATH = "currentFontPath";

	/**
	 * The number of installs done with referral code.
	 */
	public static final int REFERRAL_NUM_INSTALL_COUNT = 20;

	public static final int REFERRAL_NUM_PREMIUM_COUNT_01 = 5;
	public static final int REFERRAL_NUM_PREMIUM_COUNT_02 = 11;
	public static final int REFERRAL_NUM_PREMIUM_COUNT_03 = 3;
	public static final int REFERRAL_NUM_PREMIUM_COUNT_04 = 13;
	public static final int REFERRAL_NUM_PREMIUM_COUNT_05 = 1;
	public static final int REFERRAL_NUM_PREMIUM_COUNT_06 = 7;

}
