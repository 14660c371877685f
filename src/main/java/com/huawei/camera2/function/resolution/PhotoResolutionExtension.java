/*
 * Builds and applies the photo resolution menu for the current camera. On init and before each
 * attach, the camera characteristics are read into device capture, preview, thumbnail and
 * super-resolution size lists. Capture sizes are then narrowed by a fixed whitelist,
 * per-aspect-ratio caps and optional extra rules, and turned into parallel title and value arrays
 * for the option menu. When a resolution is applied, at pre-attach or when the user picks one,
 * setCaptureSize derives a matching preview size, a thumbnail size and vendor request keys, then
 * restarts the preview. The chosen non-super-resolution size is persisted and restored at the next
 * pre-attach if it is still offered.
 */
package com.huawei.camera2.function.resolution;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.SurfaceHolder;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.AssertUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.SizeUtil;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.osgi.framework.BundleContext;

public class PhotoResolutionExtension extends ResolutionExtension {
    private static final String TAG = "CaptureResolutionExtension";
    /**
     * Preference key under which the last user-chosen normal (non-super-resolution) size is stored
     * as a WxH string.
     */
    private static final String KEY_CAPTURE_SIZE_NORMAL = "capture_size_normal";
    /**
     * Created by HwCameraCustUtils.createObj and checked for null in updateOptions before it is
     * asked whether the largest super-resolution size should be the default.
     */
    private static final HwCustCustomConfigurationUtil mCustUtil = (HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(
            HwCustCustomConfigurationUtil.class);
    private static final double RATIO_4TO3 = 4.0 / 3;
    private static final double RATIO_16TO9 = 16.0 / 9;
    private static final double RATIO_1TO1 = 1.0;
    /**
     * Absolute tolerance on the width/height ratio for the 4:3 and 16:9 buckets, the extra ratio
     * rules and preview matching; e.g. 1440x1080 gives 1.333, within 0.05 of 4:3.
     */
    private static final double DELTA_RATIO = 0.05;
    /**
     * Tighter tolerance for the square bucket, so only sizes within 0.01 of 1:1 count as square.
     */
    private static final double DELTA_SQUARE_RATIO = 0.01;
    /**
     * Looser tolerance used when matching thumbnail and quick-thumbnail sizes to the capture
     * ratio.
     */
    private static final double DELTA_QUICK_THUMBNAIL_RATIO = 0.1;
    /**
     * Number of ints per size in the flat width,height arrays read from characteristics, and
     * number of parts in a WxH string.
     */
    private static final int RATIO_SIZE_LENGTH = 2;
    /**
     * Per-ratio caps for back-camera capture sizes; the front camera uses the 1:1 cap of one for
     * every ratio.
     */
    private static final int MAX_SUPPORT_SIZE_4TO3 = 2;
    private static final int MAX_SUPPORT_SIZE_16TO9 = 2;
    private static final int MAX_SUPPORT_SIZE_1TO1 = 1;
    private static final int HALF_QUICK_THUMBNAIL_SUPPORTED_SIZE = 2;
    /**
     * Ordered whitelist of capture sizes: only device sizes listed here survive
     * filterMenuItemSupports, and they come out in this order, so "first" in the later ratio caps
     * and rule collapse means the earliest listed entry.
     */
    private static List<Size> sCaptureSizeFilter = new ArrayList<>();

    static {
        sCaptureSizeFilter.add(new Size(5120, 3840));
        sCaptureSizeFilter.add(new Size(5152, 2896));
        sCaptureSizeFilter.add(new Size(4608, 3456));
        sCaptureSizeFilter.add(new Size(4608, 2592));
        sCaptureSizeFilter.add(new Size(4208, 3120));
        sCaptureSizeFilter.add(new Size(4192, 3120));
        sCaptureSizeFilter.add(new Size(4160, 3120));
        sCaptureSizeFilter.add(new Size(3456, 3456));
        sCaptureSizeFilter.add(new Size(4208, 2368));
        sCaptureSizeFilter.add(new Size(4192, 2368));
        sCaptureSizeFilter.add(new Size(4160, 2368));
        sCaptureSizeFilter.add(new Size(4160, 2336));
        sCaptureSizeFilter.add(new Size(3968, 2976));
        sCaptureSizeFilter.add(new Size(3120, 3120));
        sCaptureSizeFilter.add(new Size(3104, 3104));
        sCaptureSizeFilter.add(new Size(3968, 2240));
        sCaptureSizeFilter.add(new Size(2976, 2976));
        sCaptureSizeFilter.add(new Size(3264, 2448));
        sCaptureSizeFilter.add(new Size(3328, 1872));
        sCaptureSizeFilter.add(new Size(3264, 1840));
        sCaptureSizeFilter.add(new Size(3264, 1836));
        sCaptureSizeFilter.add(new Size(2448, 2448));
        sCaptureSizeFilter.add(new Size(2432, 2432));
        sCaptureSizeFilter.add(new Size(2672, 2012));
        sCaptureSizeFilter.add(new Size(2592, 1952));
        sCaptureSizeFilter.add(new Size(2592, 1944));
        sCaptureSizeFilter.add(new Size(2592, 1936));
        sCaptureSizeFilter.add(new Size(2560, 1920));
        sCaptureSizeFilter.add(new Size(2592, 1458));
        sCaptureSizeFilter.add(new Size(2592, 1456));
        sCaptureSizeFilter.add(new Size(2560, 1440));
        sCaptureSizeFilter.add(new Size(1952, 1952));
        sCaptureSizeFilter.add(new Size(1944, 1944));
        sCaptureSizeFilter.add(new Size(1936, 1936));
        sCaptureSizeFilter.add(new Size(1920, 1920));
        sCaptureSizeFilter.add(new Size(1600, 1200));
        sCaptureSizeFilter.add(new Size(1200, 1200));
        sCaptureSizeFilter.add(new Size(1280, 960));
        sCaptureSizeFilter.add(new Size(1280, 800));
        sCaptureSizeFilter.add(new Size(1280, 720));
        sCaptureSizeFilter.add(new Size(1024, 768));
        sCaptureSizeFilter.add(new Size(640, 480));
    }

    /**
     * Customization object that may be null; when present it picks the default index into
     * captureSupports.
     */
    private static final HwCustPhotoResolutionExtension mPhotoResolutionCust =
            (HwCustPhotoResolutionExtension)HwCameraCustUtils.createObj(
                    HwCustPhotoResolutionExtension.class);

    /**
     * Rule strings of the form key|value applied after ratio capping; null means no extra
     * filtering.
     */
    private List<String> extraRules;
    /**
     * Optional preview whitelist; when set, device preview sizes are narrowed to these entries in
     * this order.
     */
    private Size[] specificPreviewSize;

    /**
     * Forces the lower preview height cap regardless of the screen and RAM checks; set through
     * limitPreviewSizeTo720P.
     */
    private boolean isPreviewSizeLimitTo720P = false;
    /**
     * When true, setCaptureSize also sends the chosen thumbnail size through the vendor thumbnail
     * request key.
     */
    private boolean supportHuaweiThumbnailSize;

    private MenuConfigurationService.MenuConfigurationListener menuConfigurationListener;

    /**
     * Preview sizes reported for SurfaceHolder output, possibly narrowed by specificPreviewSize.
     */
    private List<Size> devicePreviewSupports;
    /**
     * Filtered normal capture sizes; after init it no longer holds super-resolution sizes, which
     * are moved to the front of the option arrays.
     */
    private List<Size> captureSupports;
    /**
     * Unfiltered capture sizes: from the secondary-sensor characteristic when that sensor is used
     * alone, otherwise the JPEG output sizes.
     */
    private List<Size> deviceCaptureSupports;
    private List<Size> jpegQuickThumbnailSupports;
    private Size[] jpegThumbnailSizes;
    private List<Size> superResolutions = new ArrayList<>();
    private boolean isFrontCamera;
    /**
     * When true, every super-resolution size is offered even if filtering dropped it, and the
     * default-max customization is consulted.
     */
    private boolean useSuperResolution;

    /**
     * Parallel arrays backing the menu: index i of the titles labels index i of the values.
     */
    private String[] supportCaptureResolutionTitles;
    private Size[] supportCaptureResolutionValues;

    /**
     * Name of the mode being switched to, compared against the back panorama mode class name when
     * choosing a preview size.
     */
    private String mModeName;
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {

        @Override
        public void onSwitchModeBegin(String oldMode, String newMode) {
            // Recorded at the start of a switch, so preview sizing afterwards sees the new mode
            // name.
            mModeName = newMode;
        }

        /**
         * called when switching mode end.
         */
        @Override
        public void onSwitchModeEnd() {
        }
    };

    public PhotoResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    /**
     * Extra rules are kept by reference and applied on each init.
     */
    public PhotoResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration,
                               List<String> extraRules) {
        super(context, functionConfiguration);
        this.extraRules = extraRules;
    }

    /**
     * PhotoResolutionExtension constructor with extraRules.
     *
     * @param pluginContext pluginContext
     * @param functionConfiguration functionConfiguration
     * @param extraRules extraRules
     * @param supportHuaweiThumbnailSize whether support Huawei thumbnail size
     */
    public PhotoResolutionExtension(BundleContext pluginContext,
                                    FunctionConfiguration functionConfiguration,
                                    List<String> extraRules, boolean supportHuaweiThumbnailSize) {
        // Delegates so extraRules is set first, then enables the vendor thumbnail key.
        this(pluginContext, functionConfiguration, extraRules);
        this.supportHuaweiThumbnailSize = supportHuaweiThumbnailSize;
    }

    /**
     * needFullPictureSize is stored as useSuperResolution.
     */
    public PhotoResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration, boolean needFullPictureSize) {
        super(context, functionConfiguration);
        this.useSuperResolution = needFullPictureSize;
    }

    public PhotoResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration,
                               Size[] previewSize, List<String> extraRules) {
        super(context, functionConfiguration);
        // The array is copied, so later changes to the caller's array do not alter the preview
        // whitelist; null or empty leaves it unset, which means no preview narrowing.
        if (previewSize != null && previewSize.length > 0) {
            specificPreviewSize = new Size[previewSize.length];
            System.arraycopy(previewSize, 0, specificPreviewSize, 0, previewSize.length);
        }
        this.extraRules = extraRules;
    }

    /**
     * Formats as WxH, e.g. 4160x3120, the same form stored in preferences and used as option
     * values.
     */
    private static String convertSizeToString(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();

        return width + "x" + height;
    }

    /**
     * Inverse of convertSizeToString: 4160x3120 splits into 4160 and 3120. A string with no x or a
     * non-numeric part throws, so values must come from convertSizeToString or the option arrays.
     */
    private static Size convertStringToSize(String size) {
        String[] values = size.split("x");
        return new Size(Util.convertIntegerToInt(Integer.valueOf(values[0])),
                Util.convertIntegerToInt(Integer.valueOf(values[1])));
    }

    /**
     * Narrows capture sizes in a fixed order: whitelist, per-camera ratio caps, then extra rules.
     * The count before the extra rules lets a removal be detected; e.g. three sizes after capping
     * and a ratio rule dropping one leaves two, below three, so the list collapses to its first
     * entry. The rule and collapse steps act on the captureSupports field, which init passes in as
     * supports, so both names refer to one list.
     */
    private void filterCaptureSize(List<Size> supports, boolean isFront) {
        filterMenuItemSupports(supports);
        filterSupportsByCameraID(supports, isFront);
        int originCaptureNumber = supports.size();
        filterExtraRules(captureSupports);

        boolean assertCondition = captureSupports.size() > 0;
        // Flags an empty result before the get(0) below reads the first entry.
        AssertUtil.Assert(assertCondition, "filtered picture size is 0");

        // if the extra rules removed any size, keep only the first one
        if (captureSupports.size() < originCaptureNumber) {
            Size biggest = captureSupports.get(0);
            captureSupports.clear();
            captureSupports.add(biggest);
        }
    }

    /**
     * Each rule is split on |; the first part selects ratio, size or value filtering and the
     * second carries a comma-separated list. Unknown keys are ignored, and rules run one after
     * another, each narrowing what the previous one left.
     */
    private void filterExtraRules(List<Size> supports) {
        if (CollectionUtil.isEmptyCollection(extraRules) || CollectionUtil.isEmptyCollection(supports)) {
            return;
        }

        for (String extraRule : extraRules) {
            List<String> rules = StringUtil.split(extraRule, "|");
            String ruleKey = rules.get(0);
            if (ruleKey.equals("ratio")) {
                filterExtraRulesByRatio(supports, rules.get(1));
            } else if (ruleKey.equals("size")) {
                filterExtraRulesBySize(supports, rules.get(1));
            } else if (ruleKey.equals("value")) {
                filterExtraRulesByValue(supports, rules.get(1));
            }
        }
    }

    /**
     * Keeps a size only if its ratio lies within 0.05 of some listed ratio. Ratios at or below
     * 0.99 are discarded before matching, so a list holding only such values removes every size.
     * Example: a listed ratio of 4/3 keeps 4160x3120 (1.333) and removes 4160x2336 (1.781).
     */
    private void filterExtraRulesByRatio(List<Size> rawSupports, String ratios) {
        if (CollectionUtil.isEmptyCollection(rawSupports) || ratios == null) {
            return;
        }

        List<String> ratioList = StringUtil.split(ratios, ",");
        List<Double> expectedRatios = new ArrayList<>();
        for (String ratio : ratioList) {
            double dRatio = StringUtil.convertRatioStringToRatio(ratio);

            if (dRatio > 0.99) {
                expectedRatios.add(dRatio);
            }
        }

        Iterator<Size> supportsIterator = rawSupports.iterator();
        while (supportsIterator.hasNext()) {
            Size current = supportsIterator.next();

            boolean toBeRemoved = true;
            for (double expectedRatio : expectedRatios) {
                if (Math.abs(SizeUtil.convertSizeToRatio(current) - expectedRatio) < DELTA_RATIO) {
                    toBeRemoved = false;
                    break;
                }
            }

            if (toBeRemoved) {
                supportsIterator.remove();
            }
        }

    }

    /**
     * Keeps a size only if SizeUtil.isSizeMatched accepts it for some listed entry after every M
     * is stripped from that entry; sizes matching no entry are removed.
     */
    private void filterExtraRulesBySize(List<Size> supports, String sizes) {
        if (CollectionUtil.isEmptyCollection(supports) || sizes == null) {
            return;
        }

        List<String> sizeList = StringUtil.split(sizes, ",");
        Iterator<Size> supportsIterator = supports.iterator();

        while (supportsIterator.hasNext()) {
            Size current = supportsIterator.next();

            boolean found = false;
            for (String size : sizeList) {
                if (SizeUtil.isSizeMatched(current, size.replace("M", ""))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                supportsIterator.remove();
            }
        }
    }

    /**
     * Keeps only sizes exactly equal to one of the listed sizes, parsed with SizeUtil; everything
     * else is removed.
     */
    private void filterExtraRulesByValue(List<Size> supports, String specifiedSizes) {
        if (CollectionUtil.isEmptyCollection(supports) || specifiedSizes == null) {
            return;
        }

        List<String> sizeList = StringUtil.split(specifiedSizes, ",");
        List<Size> beReservedSizes = new ArrayList<>();
        for (String sizeString : sizeList) {
            Size size = SizeUtil.convertSizeStringToSize(sizeString);
            beReservedSizes.add(size);
        }
        Iterator<Size> supportsIterator = supports.iterator();

        while (supportsIterator.hasNext()) {
            Size current = supportsIterator.next();
            if (!CollectionUtil.contains(beReservedSizes, current)) {
                supportsIterator.remove();
            }
        }
    }

    /**
     * Rebuilds the list in whitelist order from a copy: device sizes not in sCaptureSizeFilter are
     * dropped, and because each whitelist entry is checked once, duplicates reported by the device
     * collapse to one.
     */
    private static void filterMenuItemSupports(List<Size> supports) {
        List<Size> supportsCopy = new ArrayList<>(supports);
        supports.clear();

        for (Size size : sCaptureSizeFilter) {
            if (supportsCopy.contains(size)) {
                supports.add(size);
            }
        }
    }

    /**
     * Intersects device preview sizes with specificPreviewSize, keeping the whitelist's order; no
     * overlap leaves an empty list, for which getOptimalPreviewSize returns null.
     */
    private void filterPreviewSpecific() {
        if (specificPreviewSize == null) {
            return;
        }

        List<Size> newPreviewSupports = new ArrayList<Size>();
        for (int i = 0; i < specificPreviewSize.length; i++) {
            Size size = specificPreviewSize[i];
            if (devicePreviewSupports.contains(size)) {
                newPreviewSupports.add(size);
            }
        }
        devicePreviewSupports = newPreviewSupports;
    }

    /**
     * Super-resolution sizes are exempt from the ratio caps. For the front camera 640x480 is also
     * exempt and every ratio is capped at one; the back camera allows two 4:3, two 16:9 and one
     * square size.
     */
    private void filterSupportsByCameraID(List<Size> supports, boolean isFront) {
        List<Size> allowedSuperResolutionSize = new ArrayList<>();

        allowedSuperResolutionSize.addAll(superResolutions);

        if (isFront) {
            allowedSuperResolutionSize.add(new Size(640, 480));
            filterSupportsByRatio(supports, MAX_SUPPORT_SIZE_1TO1, MAX_SUPPORT_SIZE_1TO1,
                    MAX_SUPPORT_SIZE_1TO1, allowedSuperResolutionSize);
        } else {
            filterSupportsByRatio(supports, MAX_SUPPORT_SIZE_4TO3, MAX_SUPPORT_SIZE_16TO9,
                    MAX_SUPPORT_SIZE_1TO1, allowedSuperResolutionSize);
        }
    }

    /**
     * filter supports by ratio.
     *
     * @param supports               supports
     * @param max4to3                max 4to3
     * @param max16to9               max 16to9
     * @param max1to1                max 1to1
     * @param allowedSuperResolution allowed SuperResolution
     */
    private static void filterSupportsByRatio(List<Size> supports,
                                              int max4to3, int max16to9, int max1to1,
                                              List<Size> allowedSuperResolution) {
        // Walks the list in order with a separate count per ratio bucket; once a bucket exceeds
        // its cap, later members are removed. Exempt sizes are neither counted nor removed.
        // Example with a cap of two: 4608x3456, 4160x3120 and 3264x2448 are all 4:3, counts reach
        // 1, 2, 3, and only 3264x2448 is removed.
        int count4to3 = 0;
        int count16to9 = 0;
        int count1to1 = 0;

        Iterator<Size> supportsIterator = supports.iterator();
        while (supportsIterator.hasNext()) {
            Size current = supportsIterator.next();

            if (Math.abs(SizeUtil.convertSizeToRatio(current) - RATIO_4TO3) < DELTA_RATIO) {
                if (!CollectionUtil.contains(allowedSuperResolution, current)) {
                    count4to3++;
                    if (count4to3 > max4to3) {
                        supportsIterator.remove();
                    }
                }
                continue;
            }

            if (Math.abs(SizeUtil.convertSizeToRatio(current) - RATIO_16TO9) < DELTA_RATIO) {
                if (!CollectionUtil.contains(allowedSuperResolution, current)) {
                    count16to9++;
                    if (count16to9 > max16to9) {
                        supportsIterator.remove();
                    }
                }
                continue;
            }

            if (Math.abs(SizeUtil.convertSizeToRatio(current) - RATIO_1TO1) < DELTA_SQUARE_RATIO) {
                if (!CollectionUtil.contains(allowedSuperResolution, current)) {
                    count1to1++;
                    if (count1to1 > max1to1) {
                        supportsIterator.remove();
                    }
                }
                continue;
            }

            // Sizes outside all three ratio buckets, such as 1280x800 at 1.6, are removed whether
            // exempt or not.
            supportsIterator.remove();
        }
    }

    /**
     * Returns the preview height cap used by getOptimalPreviewSize. The screen's shorter side is
     * checked first, so a screen under 1000 pixels gets the lower cap before the other checks run;
     * otherwise the lite-feature check gives the higher cap ahead of the 2G-RAM check, and all
     * remaining cases get the higher cap.
     */
    private int getCustomizePreviewSizeByHardwareFeature() {
        int previewSize = 1088;
        Size size = AppUtil.getScreenPixel();
        int screenSize = (size.getWidth() < size.getHeight()) ? size.getWidth() : size.getHeight();
        if (screenSize < 1000) {
            Log.i(TAG, "hard condition ,use 720p");
            previewSize = 730;
        } else if (CustomConfigurationUtil.disaleLiteCameraFeature()) {
            Log.i(TAG, "lite specific feature, use 1080p");
            previewSize = 1088;
        } else if (CustomConfigurationUtil.is2GRamProduct(context)) {
            Log.i(TAG, "2g ram, use 720p");
            previewSize = 730;
        }
        return previewSize;
    }

    /**
     * Callers take the shorter of the two sides, so orientation does not change their result.
     */
    private Size getDefaultDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Tries candidates from strictest to loosest and stops at the first hit: a configured back
     * panorama size when that mode is active, then the closest size of the target ratio under the
     * height cap, then of the target ratio under a far larger cap, then any ratio under the cap,
     * then any ratio under the larger cap. Null comes back for a null or empty list, or when every
     * height exceeds the larger cap.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        Size optimalSize = null;

        String[] custPreviews;
        int defaultValue = getCustomizePreviewSizeByHardwareFeature();
        // The 720P limit overrides the hardware-based cap.
        if (isPreviewSizeLimitTo720P) {
            Log.i(TAG, "isPreviewSizeLimitTo720P=true, use 720p");
            defaultValue = 730;
        }
        // The panorama override applies only when the configured string is non-empty, splits into
        // exactly two parts and names a size in the list; otherwise the ratio search decides.
        String backPanoramaPreviewSize = CustomConfigurationUtil.getBackPanoramaPreviewSize();
        if (!backPanoramaPreviewSize.isEmpty()
                && "com.huawei.camera2.mode.panorama.back.BackPanoramaMode".equals(mModeName)) {
            custPreviews = backPanoramaPreviewSize.split("x");

            if (RATIO_SIZE_LENGTH == custPreviews.length) {
                for (Size size : sizes) {
                    if (size.getWidth() == Integer.parseInt(custPreviews[0])
                            && size.getHeight() == Integer.parseInt(custPreviews[1])) {
                        Log.d(TAG, "set cust preview size = " + size);
                        optimalSize = size;
                    }
                }
            }
        }
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithRatio(sizes, targetRatio, defaultValue);
        }

        // The retry with a much larger cap means a size of the right ratio above the normal cap
        // still beats a size of another ratio.
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithRatio(sizes, targetRatio, 65536);
        }

        // The ratio is ignored only when no size of that ratio exists at all.
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithoutRatio(sizes, defaultValue);
        }

        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithoutRatio(sizes, 65536);
        }

        if (optimalSize != null) {
            Log.v(TAG, String.format("use previewSize (w,h): (%d,%d)", optimalSize.getWidth(), optimalSize.getHeight()));
        }
        return optimalSize;
    }

    /**
     * Picks the size whose height is closest to the display's shorter side, among sizes at most
     * maxValue tall and within 0.05 of targetRatio; ties keep the earlier size. Example: a
     * 1080x2340 display gives a target of 1080; for 4/3 with a cap of 1088, 1440x1080 wins with
     * difference 0, while with a cap of 730 that height is skipped and 960x720 wins with
     * difference 360.
     */
    private Size getPreviewSizeUnderMaxValueWithRatio(List<Size> sizes, double targetRatio, int maxValue) {
        double minDiff = Double.MAX_VALUE;
        Size result = null;

        if (sizes == null) {
            return null;
        }
        Size displaySize = getDefaultDisplaySize(context);
        int targetHeight = Math.min(displaySize.getWidth(), displaySize.getHeight());

        for (Size size : sizes) {
            // filter out too large size.
            if (size.getHeight() > maxValue) {
                continue;
            }
            if (Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) > DELTA_RATIO) {
                continue;
            }
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                result = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }
        return result;
    }

    /**
     * Same closest-height search without the ratio test; minDiff here holds the target height and
     * doubleMinDiff the best difference so far.
     */
    private Size getPreviewSizeUnderMaxValueWithoutRatio(List<Size> sizes, int maxValue) {
        if (sizes == null) {
            return null;
        }
        Size result = null;
        Size displaySize = getDefaultDisplaySize(context);
        int minDiff = Math.min(displaySize.getWidth(), displaySize.getHeight());
        double doubleMinDiff = Double.MAX_VALUE;

        for (Size size : sizes) {
            if (size.getHeight() > maxValue) {
                continue;
            }
            if (Math.abs(size.getHeight() - minDiff) < doubleMinDiff) {
                result = size;
                doubleMinDiff = Math.abs(size.getHeight() - minDiff);
            }
        }
        return result;
    }

    /**
     * Returns the first quick-thumbnail size within 0.1 of targetRatio, skipping non-positive
     * sizes. Null means the list is null or empty; a non-empty list with no match returns a 0x0
     * size, and setCaptureSize falls back to the full size only on null.
     */
    private Size getQuickThumbnailSupportedSizeForRatio(double targetRatio, List<Size> jpegQuickThumbnailSupportedSizes) {
        Size quickThumbnialSupportSize = new Size(0, 0);
        if (jpegQuickThumbnailSupportedSizes == null || jpegQuickThumbnailSupportedSizes.size() <= 0) {
            Log.d(TAG, "HAL Support Quick Thumbnail Sizes Is Wrong, Error.");
            return null;
        } else {
            for (Size size : jpegQuickThumbnailSupportedSizes) {
                if (size.getWidth() <= 0 || size.getHeight() <= 0) {
                    continue;
                }
                double aspectRatio = (double) size.getWidth() / size.getHeight();
                if (Math.abs(aspectRatio - targetRatio) < DELTA_QUICK_THUMBNAIL_RATIO) {
                    quickThumbnialSupportSize = size;
                    break;
                }
            }
        }

        Log.d(TAG, "quickThumbnialSupportSize , width is " + quickThumbnialSupportSize.getWidth()
                + ",height is " + quickThumbnialSupportSize.getHeight());
        return quickThumbnialSupportSize;
    }

    /**
     * Returns the widest thumbnail within 0.1 of targetRatio, skipping non-positive entries; with
     * no match it falls back to the array's first entry whatever its ratio. Example: for 4/3 and
     * entries 0x0, 160x120, 320x240, 256x144, 0x0 is skipped, 320x240 beats 160x120 on width and
     * 256x144 (1.78) is out of tolerance, so 320x240 is returned.
     */
    private Size getThumbnailMaxSizeForRatio(double targetRatio, Size[] thumbnails) {
        if (thumbnails == null || thumbnails.length <= 0) {
            Log.d(TAG, "HAL Thumbnail Sizes Is Wrong, Error.");
            return null;
        }
        Size result = new Size(0, 0);
        Size minSize = thumbnails[0];

        for (Size size : thumbnails) {
            if (size.getWidth() <= 0 || size.getHeight() <= 0) {
                continue;
            }
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) < DELTA_QUICK_THUMBNAIL_RATIO && result.getWidth() < size.getWidth()) {
                result = size;
            }
        }

        // if we do not find the size to match the given aspect ratio
        if (result.getWidth() == 0 || result.getHeight() == 0) {
            // Fall back to the first size.
            result = minSize;
            Log.d(TAG, "Unable to find the size to match the given aspect ratio = " + targetRatio
                    + " Fall back to width = " + result.getWidth() + " height = " + result.getHeight());
        }
        return result;
    }

    /**
     * Rebuilds every size list from the characteristics. It runs from init(CameraEnvironment) and
     * again from updateOptions before each attach, so lists are replaced or cleared rather than
     * appended to. Filtering and building the option arrays come last because they read
     * superResolutions and deviceCaptureSupports.
     */
    private void init(SilentCameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

        isFrontCamera = facing == CameraCharacteristics.LENS_FACING_FRONT;

        StreamConfigurationMap configs = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // collect the capture sizes supported by the device
        deviceCaptureSupports = new ArrayList<>();
        // When only the secondary sensor is used, capture sizes come from a flat width,height
        // array; integer division ignores an odd trailing element, e.g. seven ints give three
        // sizes.
        boolean isSsmSupported = Util.isUsingSecondarySensorOnly();
        if (isSsmSupported) {
            int[] secondaryValue = characteristics
                    .get(CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE);
            Log.d(TAG,
                    "Get " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE.getName() + " : "
                            + Arrays.toString(secondaryValue));
            if (secondaryValue != null && secondaryValue.length > 0) {
                for (int index = 0; index < secondaryValue.length / RATIO_SIZE_LENGTH; index++) {
                    deviceCaptureSupports.add(new Size(secondaryValue[index * RATIO_SIZE_LENGTH],
                            secondaryValue[index * RATIO_SIZE_LENGTH + 1]));
                }
            } else {
                Log.w(TAG, "Error translating "
                        + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE.getName() + " : "
                        + Arrays.toString(secondaryValue));
            }
        }
        // Falls back to the JPEG output sizes when the secondary-sensor path is off or produced
        // nothing.
        if (deviceCaptureSupports.size() == 0) {
            deviceCaptureSupports = new ArrayList<>();
            for (Size size : configs.getOutputSizes(ImageFormat.JPEG)) {
                deviceCaptureSupports.add(size);
            }
        }

        // get super resolution size
        superResolutions.clear();
        // Parsed as width,height pairs the same way; an absent value leaves superResolutions
        // empty, so no size is exempt from the ratio caps.
        int[] superValue = characteristics.get(CameraCharacteristicsEx.HUAWEI_SUPER_RESOLUTION_PICTURE_SIZE);
        Log.d(TAG, "Get " + CameraCharacteristicsEx.HUAWEI_SUPER_RESOLUTION_PICTURE_SIZE.getName() + " : "
                + Arrays.toString(superValue));
        if (superValue != null && superValue.length > 0) {
            for (int index = 0; index < superValue.length / RATIO_SIZE_LENGTH; index++) {
                Size superResolution = new Size(superValue[index * RATIO_SIZE_LENGTH],
                        superValue[index * RATIO_SIZE_LENGTH + 1]);
                superResolutions.add(superResolution);
            }
        } else {
            Log.w(TAG, "Error translating "
                    + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE.getName() + " : "
                    + Arrays.toString(superValue));
        }

        //支持的预览size
        devicePreviewSupports = Arrays.asList(configs.getOutputSizes(SurfaceHolder.class));

        // May be null, in which case getThumbnailMaxSizeForRatio returns null.
        jpegThumbnailSizes = characteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);

        // Reset on each call, so it stays empty when the quick-thumbnail characteristic is absent
        // and getQuickThumbnailSupportedSizeForRatio then returns null.
        jpegQuickThumbnailSupports = new ArrayList<>();

        int[] quickThumbnailSize = characteristics
                .get((CameraCharacteristicsEx.HUAWEI_QUICKTHUMBNAIL_SUPPORTED_SIZE));
        if (quickThumbnailSize != null && quickThumbnailSize.length > 0) {
            Log.d(TAG,
                    "Get " + CameraCharacteristicsEx.HUAWEI_QUICKTHUMBNAIL_SUPPORTED_SIZE.getName() + " : "
                            + Arrays.toString(quickThumbnailSize));

            int arrayForQuickThumbnail = quickThumbnailSize.length / HALF_QUICK_THUMBNAIL_SUPPORTED_SIZE;

            for (int index = 0; index < arrayForQuickThumbnail; index++) {
                Size size = new Size(quickThumbnailSize[index * HALF_QUICK_THUMBNAIL_SUPPORTED_SIZE],
                        quickThumbnailSize[index * HALF_QUICK_THUMBNAIL_SUPPORTED_SIZE + 1]);
                jpegQuickThumbnailSupports.add(size);
            }
        } else {
            Log.w(TAG,
                    "Error Get " + CameraCharacteristicsEx.HUAWEI_QUICKTHUMBNAIL_SUPPORTED_SIZE.getName() + " : "
                            + Arrays.toString(quickThumbnailSize));
        }

        // Filtering works on a copy, so deviceCaptureSupports keeps the raw device list.
        captureSupports = new ArrayList<>(deviceCaptureSupports);

        filterCaptureSize(captureSupports, isFrontCamera);

        List<String> superResolutionTitles = new ArrayList<>();
        List<Size> superResolutionSizes = new ArrayList<>();

        // Super-resolution sizes go first in the option arrays and are removed from
        // captureSupports so they are not listed twice. One is offered only if filtering kept it,
        // unless useSuperResolution is set, in which case all of them are offered; the normal
        // sizes follow in filtered order.
        for (Size size : superResolutions) {
            if (captureSupports.contains(size) || useSuperResolution) {
                captureSupports.remove(size);
                String photoSizeStringXXX = pluginContext.getString(R.string.picture_size_xxx);
                superResolutionTitles.add(SizeUtil.getCaptureResolutionTitle(size, photoSizeStringXXX));
                superResolutionSizes.add(size);
            }
        }
        for (Size size : captureSupports) {
            String photoSizeStringXXX = pluginContext.getString(R.string.picture_size_xxx);
            superResolutionTitles.add(SizeUtil.getCaptureResolutionTitle(size, photoSizeStringXXX));
            superResolutionSizes.add(size);
        }
        supportCaptureResolutionTitles = new String[superResolutionTitles.size()];
        supportCaptureResolutionValues = new Size[superResolutionSizes.size()];
        superResolutionTitles.toArray(supportCaptureResolutionTitles);
        superResolutionSizes.toArray(supportCaptureResolutionValues);

        // filter preview specific for mode.
        filterPreviewSpecific();
    }

    /**
     * Applies one capture size to the current mode and does nothing while mode is null. The
     * preview gets the closest size of the same ratio, the capture flow gets the quick-thumbnail
     * size when post-processing is on or the size itself otherwise, and the real JPEG size is sent
     * on both flows.
     */
    private void setCaptureSize(Size size) {
        if (mode == null) {
            Log.w(TAG, "currentMode is null!!");
            return;
        }

        // Example: 4160x3120 gives 1.333, which drives the preview, thumbnail and quick-thumbnail
        // choices below.
        double targetRatio = (double) size.getWidth() / size.getHeight();
        Size thumbnailSize = getThumbnailMaxSizeForRatio(targetRatio, jpegThumbnailSizes);

        // set preview size with targetRatio
        mode.getPreviewFlow().setParameter(Key.CONTROL_SIZE, getOptimalPreviewSize(devicePreviewSupports, targetRatio));
        if (supportHuaweiThumbnailSize) {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_JPEG_THUMBNAIL_SIZE,
                    new int[] {thumbnailSize.getWidth(), thumbnailSize.getHeight()});
        }

        SilentCameraCharacteristics cameraCharacteristics = cameraService.getCameraCharacteristics();
        boolean isPostProcessSupported = isPostProcessSupported(cameraCharacteristics);

        if (isPostProcessSupported) {
            Size quickThumbnailSize = getQuickThumbnailSupportedSizeForRatio(targetRatio, jpegQuickThumbnailSupports);
            // A null quick-thumbnail result falls back to the full capture size.
            mode.getCaptureFlow().setParameter(Key.CONTROL_SIZE, quickThumbnailSize == null ? size : quickThumbnailSize);
        } else {
            mode.getCaptureFlow().setParameter(Key.CONTROL_SIZE, size);
        }
        // Super-resolution sizes also set the dual sensor mode on both flows, except when only the
        // secondary sensor is in use.
        if (superResolutions != null && superResolutions.contains(size)
                && !Util.isUsingSecondarySensorOnly()) {
            byte value = 3;
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, value);
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, value);
            Log.d(TAG, "super resolution SetParameter key=" + CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE
                    + " value=" + value);
        }
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_REAL_JPEG_SIZE,
                new int[] {size.getWidth(), size.getHeight()});
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_REAL_JPEG_SIZE,
                new int[] {size.getWidth(), size.getHeight()});
        mode.getCaptureFlow().setParameter(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnailSize);

        // The preview restarts only after every parameter above is set, so the restart picks up
        // the complete set.
        mode.getPreviewFlow().restart();
    }

    /**
     * Reports config_20m as on only for exactly 5120x3840 and off for every other size, through
     * the menu configuration service fetched in init.
     */
    private void updateConfiguration(Size size) {
        if (Objects.equals(size, new Size(5120, 3840))) {
            menuConfigurationListener.onConfigurationChanged(
                    1,
                    "config_20m",
                    "on");
        } else {
            menuConfigurationListener.onConfigurationChanged(
                    1,
                    "config_20m",
                    "off");
        }
    }

    /**
     * Reloads sizes and picks the current option value: the persisted normal size if the filtered
     * list still holds it, else the first super-resolution size when only the secondary sensor is
     * used or the default-max customization says so, else captureSupports at the customization
     * index, or index 0 without customization. Example: a persisted 4160x3120 that the camera no
     * longer offers falls through to the later choices.
     */
    private void updateOptions(SilentCameraCharacteristics characteristics) {
        if (characteristics == null) {
            return;
        }
        init(characteristics);
        // cust call come here
        int index = (mPhotoResolutionCust != null) ? mPhotoResolutionCust.getDefaultPhotoResolutionIndex(captureSupports, context, isFrontCamera) : 0;
        boolean isDefaultMax = (useSuperResolution && mCustUtil != null) ? mCustUtil.isDefaultPhotoResolutionMax(context) : false;
        String lastSize = readNormalCaptureSize(null);
        String currentSize;
        // Super-resolution sizes are never persisted and init removes them from captureSupports,
        // so this branch only restores normal sizes.
        if (lastSize != null && captureSupports.contains(convertStringToSize(lastSize))) {
            currentSize = lastSize;
        } else if ((Util.isUsingSecondarySensorOnly() || isDefaultMax) && superResolutions.size() > 0) {
            currentSize = convertSizeToString(superResolutions.get(0));
        } else {
            currentSize = convertSizeToString(captureSupports.get(index));
        }

        optionConfiguration.updateOptions(supportCaptureResolutionTitles, supportCaptureResolutionValues, currentSize);
    }

    /**
     * Fluent setter read by getOptimalPreviewSize; it affects only sizes applied after the call.
     */
    public PhotoResolutionExtension limitPreviewSizeTo720P(boolean enable720P) {
        isPreviewSizeLimitTo720P = enable720P;
        return this;
    }

    /**
     * Refreshes the options from the current characteristics, then applies the selected size
     * between the pre- and post-change callbacks, passing false where the menu listener passes
     * true.
     */
    @Override
    public void preAttach(Mode currentMode) {
        super.preAttach(currentMode);

        updateOptions(cameraService.getCameraCharacteristics());
        bus.register(this);

        defaultCallback.onPreChangeResolution(optionConfiguration.getValue(), false);
        setCaptureSize(convertStringToSize(optionConfiguration.getValue()));
        defaultCallback.onPostChangeResolution(optionConfiguration.getValue(), false);
    }

    /**
     * Syncs config_20m with the selected size once the mode is attached; preAttach does not send
     * it.
     */
    @Override
    public void attach(Mode currentMode) {
        super.attach(currentMode);
        updateConfiguration(convertStringToSize(optionConfiguration.getValue()));
    }

    /**
     * Unregisters from the bus and clears defaultCallback before the superclass detach; after this
     * the menu listener returns early because the callback is null.
     */
    @Override
    public void detach() {
        bus.unregister(this);
        defaultCallback = null;

        super.detach();
    }

    /**
     * Builds the size lists and the menu option only when a camera service with characteristics
     * exists; otherwise optionConfiguration and the listeners stay unset. init(characteristics)
     * must run before initOptionConfiguration, which reads captureSupports and the option arrays.
     */
    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        if (cameraService == null) {
            return;
        }

        if (cameraService.getCameraCharacteristics() == null) {
            return;
        }
        init(cameraService.getCameraCharacteristics());
        optionConfiguration = initOptionConfiguration();

        menuConfigurationListener = (MenuConfigurationService.MenuConfigurationListener) platformService
                .getService(MenuConfigurationService.class);

        ModeSwitchService modeSwitchService = platformService.getService(ModeSwitchService.class);
        if (modeSwitchService != null) {
            modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }
    }

    /**
     * get default OptionConfiguration for building menu option
     *
     * @return OptionConfiguration
     */

    @Override
    protected OptionConfiguration initOptionConfiguration() {

        // The default is the first filtered normal size, since init moved super-resolution sizes
        // out of captureSupports; an empty captureSupports makes get(0) throw.
        OptionConfiguration optionConfiguration = getBaseOptionConfigurationBuilder()
                .rank(UiRankConstant.SettingsMenu.RESOLUTION.ordinal())
                .title(pluginContext.getString(R.string.menu_item_title_resolution))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_resolution))
                .defaultValue(convertSizeToString(captureSupports.get(0)))
                .options(this.supportCaptureResolutionTitles, supportCaptureResolutionValues)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // Changes are ignored until a mode is attached, for a null value, and
                        // after detach has cleared defaultCallback.
                        if (mode == null) {
                            return;
                        }
                        if (value == null) {
                            Log.e(TAG, " value is null.");
                            return;
                        }
                        if (defaultCallback == null) {
                            Log.e(TAG, " defaultCallback is null.");
                            return;
                        }

                        // Super-resolution status is decided by equality against superResolutions
                        // as refreshed by the latest init.
                        Size thisSize = convertStringToSize(value);
                        boolean isSuperResolution = false;
                        for (Size size : superResolutions) {
                            if (size.equals(thisSize)) {
                                isSuperResolution = true;
                                break;
                            }
                        }
                        // only normal sizes are remembered
                        if (!isSuperResolution) {
                            writeNormalCaptureSize(value);
                        }

                        // Marks the change as user-initiated, matching the true passed to both
                        // callbacks.
                        changedFromUser = true;

                        defaultCallback.onPreChangeResolution(value, true);
                        // The config_20m update comes before the parameters are applied and the
                        // preview restarts, all between the pre and post callbacks.
                        updateConfiguration(thisSize);
                        setCaptureSize(thisSize);
                        defaultCallback.onPostChangeResolution(value, true);
                    }
                }).singleChoice(Location.SETTINGS_MENU);
        optionConfiguration.setShowSingleOption(true);
        // Enabled only with more than one option; the second flag is true exactly when a single
        // option exists.
        optionConfiguration.setEnable(this.supportCaptureResolutionTitles.length > 1,
                this.supportCaptureResolutionTitles.length == 1);
        return optionConfiguration;
    }

    /**
     * Both conditions must hold: the camera reports post-processing support as 1 and the capture
     * request builder currently holds post-process mode 1. A null capture flow or builder gives
     * false. The local variable mode shadows the field, hence this.mode when reading the builder.
     */
    public boolean isPostProcessSupported(SilentCameraCharacteristics characteristics) {
        if (characteristics == null) {
            return false;
        }
        Byte bResult = characteristics.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        boolean isPostProcessSupported = bResult != null && bResult == 1;

        if (mode.getCaptureFlow() == null) {
            return false;
        }
        if (mode.getCaptureFlow().getRequestBuilder() == null) {
            return false;
        }
        Byte mode = this.mode.getCaptureFlow().getRequestBuilder()
                .get(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE);
        boolean isPostProcess = (mode != null && mode == 1);

        return isPostProcessSupported && isPostProcess;
    }
    /**
     * Read the cached value of capture size
     * @param defaultValue default value
     * @return cached capture size
     */
    public String readNormalCaptureSize(String defaultValue) {
        // Scoped by the function's persist type, supported camera and entry type, so each
        // combination keeps its own remembered size.
        return PreferencesUtil.readString(functionConfiguration.persistType,
                KEY_CAPTURE_SIZE_NORMAL,
                functionConfiguration.supportedCamera,
                functionConfiguration.supportedEntryType,
                defaultValue);
    }

    /**
     * Write the cached value of capture size
     *
     * @param strResolution strResolution
     */
    public void writeNormalCaptureSize(String strResolution) {
        // Stores the WxH string under the same scope readNormalCaptureSize reads.
        PreferencesUtil.writeString(functionConfiguration.persistType,
                KEY_CAPTURE_SIZE_NORMAL,
                functionConfiguration.supportedCamera,
                functionConfiguration.supportedEntryType,
                strResolution);
    }

}
