/*
 * Holds int constants keyed by attribute name, with no methods or state beyond the fields, for
 * other code to use as ids. Every value starts 0x7f03, and the values rise strictly in the
 * case-sensitive alphabetical order of the names, so no two constants share a value;
 * useViewLifecycle at 0x7f030186 before userInputSection at 0x7f030187 shows this. Each field is
 * static final and set from a literal, which makes it a compile-time constant. Java copies the
 * number into every class that reads it, so a changed value reaches those classes only when they
 * are recompiled, and the fields can serve as switch case labels.
 */
package app.res.ids;

/**
 * Attribute resource ids.
 */
public final class AttributeIds
{
	/**
	 * adSize and adSizes sit at the consecutive values 0x7f030022 and 0x7f030023; 0x7f030022 is
	 * the smallest value in this class, so every constant here lies at or above it.
	 */
	public final static int adSize = 0x7f030022;
	public final static int adSizes = 0x7f030023;
	public final static int adUnitId = 0x7f030024;
	/**
	 * The step from adUnitId at 0x7f030024 to allowShortcuts at 0x7f030029 skips four values; no
	 * constant here holds 0x7f030025 through 0x7f030028, and such gaps recur throughout the list.
	 */
	public final static int allowShortcuts = 0x7f030029;
	public final static int ambientEnabled = 0x7f03002d;
	public final static int appTheme = 0x7f03002e;
	public final static int buttonSize = 0x7f030046;
	public final static int buyButtonAppearance = 0x7f03004b;
	public final static int buyButtonHeight = 0x7f03004c;
	public final static int buyButtonText = 0x7f03004d;
	public final static int buyButtonWidth = 0x7f03004e;
	/**
	 * The seven camera constants run without a gap from 0x7f03004f to 0x7f030055, one value per
	 * name in alphabetical order.
	 */
	public final static int cameraBearing = 0x7f03004f;
	public final static int cameraMaxZoomPreference = 0x7f030050;
	public final static int cameraMinZoomPreference = 0x7f030051;
	public final static int cameraTargetLat = 0x7f030052;
	public final static int cameraTargetLng = 0x7f030053;
	public final static int cameraTilt = 0x7f030054;
	public final static int cameraZoom = 0x7f030055;
	/**
	 * The cast constants form an unbroken run of thirty values, 0x7f030056 through 0x7f030073:
	 * 0x73 minus 0x56 is 29, plus one for the first.
	 */
	public final static int castBackground = 0x7f030056;
	public final static int castBackgroundColor = 0x7f030057;
	public final static int castButtonBackgroundColor = 0x7f030058;
	public final static int castButtonColor = 0x7f030059;
	public final static int castButtonText = 0x7f03005a;
	public final static int castButtonTextAppearance = 0x7f03005b;
	public final static int castClosedCaptionsButtonDrawable = 0x7f03005c;
	public final static int castControlButtons = 0x7f03005d;
	public final static int castExpandedControllerStyle = 0x7f03005e;
	public final static int castExpandedControllerToolbarStyle = 0x7f03005f;
	public final static int castFocusRadius = 0x7f030060;
	public final static int castForward30ButtonDrawable = 0x7f030061;
	public final static int castIntroOverlayStyle = 0x7f030062;
	public final static int castLargePauseButtonDrawable = 0x7f030063;
	public final static int castLargePlayButtonDrawable = 0x7f030064;
	public final static int castLargeStopButtonDrawable = 0x7f030065;
	public final static int castMiniControllerStyle = 0x7f030066;
	public final static int castMuteToggleButtonDrawable = 0x7f030067;
	public final static int castPauseButtonDrawable = 0x7f030068;
	public final static int castPlayButtonDrawable = 0x7f030069;
	public final static int castProgressBarColor = 0x7f03006a;
	public final static int castRewind30ButtonDrawable = 0x7f03006b;
	public final static int castSeekBarProgressDrawable = 0x7f03006c;
	public final static int castSeekBarThumbDrawable = 0x7f03006d;
	public final static int castShowImageThumbnail = 0x7f03006e;
	public final static int castSkipNextButtonDrawable = 0x7f03006f;
	public final static int castSkipPreviousButtonDrawable = 0x7f030070;
	public final static int castStopButtonDrawable = 0x7f030071;
	public final static int castSubtitleTextAppearance = 0x7f030072;
	public final static int castTitleTextAppearance = 0x7f030073;
	public final static int circleCrop = 0x7f030076;
	public final static int colorScheme = 0x7f030085;
	public final static int contentProviderUri = 0x7f03008f;
	/**
	 * corpusId and corpusVersion at 0x7f030092 and 0x7f030093 are adjacent, while customThemeStyle
	 * skips 0x7f030094 and lands at 0x7f030095.
	 */
	public final static int corpusId = 0x7f030092;
	public final static int corpusVersion = 0x7f030093;
	public final static int customThemeStyle = 0x7f030095;
	public final static int defaultIntentAction = 0x7f030096;
	public final static int defaultIntentActivity = 0x7f030097;
	public final static int defaultIntentData = 0x7f030098;
	public final static int documentMaxAgeSecs = 0x7f0300a2;
	public final static int environment = 0x7f0300ab;
	public final static int featureType = 0x7f0300b3;
	public final static int fragmentMode = 0x7f0300c0;
	public final static int fragmentStyle = 0x7f0300c1;
	public final static int imageAspectRatio = 0x7f0300cc;
	public final static int imageAspectRatioAdjust = 0x7f0300cd;
	public final static int indexPrefixes = 0x7f0300d0;
	public final static int inputEnabled = 0x7f0300d2;
	/**
	 * The four latLngBounds corners take 0x7f0300d7 to 0x7f0300da, NorthEast before SouthWest
	 * because the names sort that way.
	 */
	public final static int latLngBoundsNorthEastLatitude = 0x7f0300d7;
	public final static int latLngBoundsNorthEastLongitude = 0x7f0300d8;
	public final static int latLngBoundsSouthWestLatitude = 0x7f0300d9;
	public final static int latLngBoundsSouthWestLongitude = 0x7f0300da;
	public final static int liteMode = 0x7f0300ef;
	public final static int mapType = 0x7f0300f2;
	/**
	 * The seven maskedWallet constants run from 0x7f0300f3 to 0x7f0300f9, after which noIndex
	 * jumps to 0x7f03010d.
	 */
	public final static int maskedWalletDetailsBackground = 0x7f0300f3;
	public final static int maskedWalletDetailsButtonBackground = 0x7f0300f4;
	public final static int maskedWalletDetailsButtonTextAppearance = 0x7f0300f5;
	public final static int maskedWalletDetailsHeaderTextAppearance = 0x7f0300f6;
	public final static int maskedWalletDetailsLogoImageType = 0x7f0300f7;
	public final static int maskedWalletDetailsLogoTextColor = 0x7f0300f8;
	public final static int maskedWalletDetailsTextAppearance = 0x7f0300f9;
	public final static int noIndex = 0x7f03010d;
	public final static int paramName = 0x7f030117;
	public final static int paramValue = 0x7f030118;
	public final static int perAccountTemplate = 0x7f030119;
	public final static int schemaOrgProperty = 0x7f030127;
	public final static int schemaOrgType = 0x7f030128;
	public final static int scopeUris = 0x7f030129;
	public final static int searchEnabled = 0x7f03012a;
	public final static int searchLabel = 0x7f03012d;
	public final static int sectionContent = 0x7f03012f;
	public final static int sectionFormat = 0x7f030130;
	public final static int sectionId = 0x7f030131;
	public final static int sectionType = 0x7f030132;
	public final static int sectionWeight = 0x7f030133;
	public final static int semanticallySearchable = 0x7f030137;
	public final static int settingsDescription = 0x7f030138;
	public final static int sourceClass = 0x7f03013e;
	public final static int subsectionSeparator = 0x7f03014a;
	public final static int toAddressesSection = 0x7f030173;
	public final static int toolbarTextColorStyle = 0x7f030176;
	public final static int trimmable = 0x7f03017d;
	/**
	 * From uiCompass at 0x7f03017f through userInputValue at 0x7f030189 the values are contiguous:
	 * eleven names for eleven values.
	 */
	public final static int uiCompass = 0x7f03017f;
	public final static int uiMapToolbar = 0x7f030180;
	public final static int uiRotateGestures = 0x7f030181;
	public final static int uiScrollGestures = 0x7f030182;
	public final static int uiTiltGestures = 0x7f030183;
	public final static int uiZoomControls = 0x7f030184;
	public final static int uiZoomGestures = 0x7f030185;
	public final static int useViewLifecycle = 0x7f030186;
	public final static int userInputSection = 0x7f030187;
	public final static int userInputTag = 0x7f030188;
	public final static int userInputValue = 0x7f030189;
	public final static int windowTransitionStyle = 0x7f030196;
	/**
	 * zOrderOnTop at 0x7f030197 is the largest value and comes last, since z sorts after every
	 * other leading letter used here.
	 */
	public final static int zOrderOnTop = 0x7f030197;
}
