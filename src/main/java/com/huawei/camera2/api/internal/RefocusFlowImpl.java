/*
 * Runs a refocus capture: each shutter press sends a burst of eight identical requests, and the
 * inner JPEG callback collects the results on a handler thread and appends them one after another
 * to a single file. Besides the eight JPEGs, a contrast-table message arrives; once nine images
 * including it have been handled, a trailer holding the contrast table, the eight JPEG lengths, an
 * optional focus point and a Refocus marker is appended, and the media store entry gets the total
 * size. A user-action barrier is inserted before the burst and removed when the save finishes,
 * when capture fails, or on deactivation. Counters shared by the capture callback and the JPEG
 * callback track burst progress and are reset after each save.
 */
package com.huawei.camera2.api.internal;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.JpegProcessService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.storageservice.Storage;
import com.huawei.camera2.storageservice.StorageUri;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.ApiHelper;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.CoordinateCalculator;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.huawei.camera2.utils.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RefocusFlowImpl extends CaptureFlowImpl {

	private String TAG = "osgi NCAM_" + RefocusFlowImpl.class.getSimpleName();

	/**
	 * Focus area given through setFocusRect; when non-null it becomes the point stored in the file
	 * trailer.
	 */
	private MeteringRectangle mFocusRect;
	/**
	 * Counts onCaptureStarted calls for the current burst; reset after the file is saved and in
	 * init.
	 */
	private int captureTimes;
	/**
	 * Inserted just before the burst is submitted and removed once the refocus file is written,
	 * when capture fails, or on deactivation.
	 */
	private UserActionBarrier barrierAllEvent = new UserActionBarrier(UserActionBarrier.Type.All);

	/**
	 * Receives the first stored JPEG of a finished refocus file so a thumbnail can be shown.
	 */
	public interface ThumbnailViewCallback
	{
		void createThumbnailView(byte[] data);
	}
	private JpegProcessService jpegProcessService;
	private StorageService mStorageService;
	private UserActionService userActionService;
	public RefocusFlowImpl(Context context, CameraService cameraService, Bus bus, TipConfiguration tipPluginConfiguration, CameraEnvironment environment) {
		super(context, cameraService);
		PlatformService platformService = environment.get(PlatformService.class);
		jpegProcessService = platformService.getService(JpegProcessService.class);
		mStorageService = platformService.getService(StorageService.class);
		userActionService = platformService.getService(UserActionService.class);
		// Services are looked up once from the environment's platform service and kept for the
		// life of the flow.
		coordinateCalculator = (CoordinateCalculator) environment.get(Coordinate.class);
	}

    @Override
	protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
		Log.d(TAG, "[schedule] finish pre capture handler");
		// Submits the burst as soon as the pre-capture handlers are done; the int result of
		// doCapture is not used here.
		doCapture(builder);
	}

	/**
	 * Prepares the image reader and JPEG callback, tells listeners capture has started, then
	 * submits eight copies of the built request as one burst. Returns -1 on every path.
	 */
	private int doCapture(CaptureRequestBuilder builder) {
		Log.begin(TAG, "doCapture");
		// Without an image reader no JPEGs can arrive, so listeners are told of failure and the
		// processing flag is cleared before any barrier is inserted.
		if (cameraService.getCaptureImageReader() == null) {
			for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
				callback.onCaptureProcessFailed(null);
			}
			isInCaptureProcessing = false;
			Log.end(TAG, "doCapture");
			return -1;
		}
		//keep the imageavailablelistener in the captureCallback threadhandle
		cameraService.getCaptureImageReader().setOnImageAvailableListener(imageAvailableListener, getCaptureCallbackHandler());
		// A null path leaves the file location to createPicturePath when the first image arrives;
		// the call has no effect while a previous burst is still being saved.
		jpegProcessCallback.setSavingEnvironment(AppUtil.getContext(), null, cameraService.getCaptureImageReader().getWidth(), cameraService.getCaptureImageReader().getHeight());
		for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
			callback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
		}
		Log.begin(TAG, "CaptureSession.capture");
		List<CaptureRequest> captureRequests = new ArrayList<CaptureRequest>();
		// Eight identical requests, matching the eight JPEG length slots and the eighth-start
		// check in captureCallback.
		for (int i = 0; i < 8; i++) {
			captureRequests.add(builder.build());
		}
		// The request's GPS location is kept so updateImageUri can write latitude and longitude to
		// the media store.
		mLocation = request.get(CaptureRequest.JPEG_GPS_LOCATION);
		// Inserted before submitting the burst; the failure branch below, the capture failure
		// callback and the end of processData each remove it.
		userActionService.insertBarrier(barrierAllEvent);
		// A -1 result means the burst was not submitted, so no callback will release the barrier;
		// it is released here instead.
		if (cameraService
				.captureBurst(captureRequests, captureCallback) == -1
				) {
			Log.w(TAG, "capture image method returns wrong state.");
			for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
				callback.onCaptureProcessFailed(null);
			}
			userActionService.removeBarrier(barrierAllEvent);
			isInCaptureProcessing = false;
		}
		Log.end(TAG, "CaptureSession.capture");
		Log.end(TAG, "doCapture");
		return -1;
	}

	/**
	 * Number of images handed to processData for the current file, also read by isCapturing;
	 * non-zero means a save is in progress.
	 */
	private int mSavingPictureCount = 0;
	/**
	 * Next free slot in mJpegLengths, that is, how many JPEGs have been appended so far.
	 */
	private int mStorageJpegLengthNum = 0;
	public class RefocusJpegProcessCallback implements JpegProcessService.JpegProcessCallback {
		private int mWidth;
		private int mHeight;
		private Handler mHandler;
		private Context mContext;
		private String title;
		private String mPath;
		private Uri imageUri;
		private byte[] mContrastTable = null;
		/**
		 * Byte length of each of the eight appended JPEGs in arrival order; written into the
		 * trailer and summed for the media store size.
		 */
		private int mJpegLengths[] = new int[8];
		/**
		 * Number of bytes written by writeTitleMessage, that is, everything after the last JPEG.
		 */
		private int mRefocusDataLength = 0;
		/**
		 * First JPEG stored for the current file, passed to the thumbnail callback.
		 */
		private byte[] mThumbnailData = null;

		/**
		 * Clears burst progress so the next image starts a new file; called on activation and on
		 * capture failure.
		 */
		public void init() {
			mSavingPictureCount = 0;
			mStorageJpegLengthNum = 0;
			captureTimes = 0;
			mContrastTable = null;
		}

		@Override
		public byte[] onJpegProcessed(byte[] data) {

			// Only real images are saved; the work is posted to a handler on HandlerThreadUtil's
			// looper, so processData calls run one after another and the count rises just before
			// each. The data goes back to the service unchanged.
			if (QuickThumbnailUtil.isRealImage(data)) {
				if(mHandler == null) {
					mHandler = new Handler(HandlerThreadUtil.getLooper());
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSavingPictureCount++;
						processData(data);
					}
				});
			}
			return data;
		}

		void processData(byte[] data) {
			Log.d(TAG, "saveimage start");
			Log.d(TAG, "mSavingPictureCount is "+mSavingPictureCount +" and mStorageJpegLengthNum is "+mStorageJpegLengthNum
					+ " and length is "+mJpegLengths.length);
			// The first image of a burst fixes the file: the first two EXIF values, width and
			// height, size the new media store entry.
			if (mSavingPictureCount == 1) {
				int exifInfo[] = {0, 0, 0};
				ExifUtil.getJpegExifForPost(data, exifInfo);
				createPicturePath(exifInfo[0], exifInfo[1]);
			}
			Log.d(TAG, "storage,save image ,name is "+title);
			// The contrast table is held back and written later in the trailer, after all JPEGs.
			if (CameraUtil.isContrastMessage(data)) {
				mContrastTable = data;
				Log.i(TAG, "refocus contrast table");
			} else if (mStorageJpegLengthNum < mJpegLengths.length){
				if (mThumbnailData == null) {
					mThumbnailData = data;
				}
				mJpegLengths[mStorageJpegLengthNum] = data.length;
				mStorageJpegLengthNum++;
				Log.d(TAG, "storage,save image ,path is "+mPath);
				FileUtil.write(data, mPath, true);
			} else {
				Log.e(TAG, "RefocusPictureCallback.processData strange branch");
			}
			// Example: eight JPEGs plus the contrast table bring the count to nine, which triggers
			// the trailer, the media store update and the thumbnail; counters and barrier are
			// reset even if writing the trailer fails.
			if (mSavingPictureCount >= 9 && mContrastTable != null) {
				if (writeTitleMessage()) {
					if (updateImageUri(true) && mThumbnailViewCallback != null) {
						mThumbnailViewCallback.createThumbnailView(mThumbnailData);
					}
				}
				mThumbnailData = null;
				captureTimes = 0;
				mSavingPictureCount = 0;
				mStorageJpegLengthNum = 0;
				userActionService.removeBarrier(barrierAllEvent);
			}
		}

		/**
		 * Appends the trailer in this order: contrast table, the eight JPEG lengths as bytes, the
		 * bytes newline, newline, 0x08, the focus point if one is set, then the UTF-8 text
		 * Refocus. Returns false on an IOException.
		 */
		private boolean writeTitleMessage() {
			boolean success = false;
			FileOutputStream out = null;
			DataOutputStream dosOut = null;
			try {
				out = new FileOutputStream(mPath, true);
				dosOut = new DataOutputStream(out);
				if (mContrastTable != null) {
					Log.i(TAG, "write contrast table");
					dosOut.write(mContrastTable);
				}
				// Cleared so the next burst must deliver its own contrast table before processData
				// finishes a file again.
				mContrastTable = null;
				dosOut.write(FileUtil.convertIntArrToByteArr(mJpegLengths));
				dosOut.write(new byte[]{'\n', '\n', 0x08});
				if (mFocusRect != null) {
					dosOut.write(getFocusPointFromRect(mFocusRect));
				}
				dosOut.write("Refocus".getBytes("UTF-8"));
				dosOut.flush();
				// size() counts every byte written through this stream, so it covers the whole
				// trailer including the contrast table.
				mRefocusDataLength = dosOut.size();
				success = true;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				success = false;
			} finally {
				if (dosOut != null) {
					try {
						dosOut.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
			return success;
		}


		/**
		 * Writes the final size, modification time, location and refocus flag to the media store
		 * entry for mPath; returns false only when no context was set.
		 */
		private boolean updateImageUri(boolean isRefocus) {
			if (mContext == null) {
				return false;
			}
			File file = new File(mPath);
			ContentValues values = new ContentValues();
			int jpegLength = 0;
			for (int length : mJpegLengths) {
				jpegLength += length;
			}
			// Example: eight JPEGs of 2,000,000 bytes and a 50,000 byte trailer give a SIZE of
			// 16,050,000.
			values.put(MediaStore.Images.Media.SIZE, jpegLength + mRefocusDataLength);
			// lastModified is in milliseconds while the column is in seconds.
			values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
			if(null != mLocation) {
				Log.e(TAG, "insert Location");//打印日志屏蔽敏感信息
				values.put(MediaStore.Images.Media.LATITUDE, mLocation.getLatitude());
				values.put(MediaStore.Images.Media.LONGITUDE, mLocation.getLongitude());
			}
			if (ApiHelper.HAS_MEDIA_COLUMNS_HW_IMAGE_REFOCUS && isRefocus) {
				Log.e(TAG, "insert refocus column");
				values.put("hw_image_refocus", 1);
			}
			// A URI from createPicturePath is updated directly; otherwise the row is found by its
			// file path.
			if (imageUri != null) {
				mContext.getContentResolver().update(imageUri, values, null, null);
			} else {
				mContext.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
						"_data = ?", new String[]{mPath});
			}
			if (mStorageService != null) {
				mStorageService.updateStorageSpace(null);
			}
			return true;
		}

		/**
		 * Uses a URI prepared in advance by UriPrepareThread when one is available and derives the
		 * path from it; otherwise generates a title, builds a .jpg path in the camera's internal
		 * storage directory and inserts a new image entry with the given size. Does nothing
		 * without a context, leaving mPath unchanged.
		 */
		private void createPicturePath(int width, int height) {
			if (mContext == null) {
				return;
			}
			StorageUri storageUri = UriPrepareThread.instance().getUri(false);
			if (storageUri != null && storageUri.getUri() != null) {
				Log.d(TAG, "prepare uri");
				imageUri = storageUri.getUri();
				mPath = Util.picUri2Path(mContext.getContentResolver(), imageUri);
				// The title is taken from the path only when none is set yet.
				if (title == null) {
					title = Util.getTitleFromPicPath(mPath);
				}
			} else {
				Log.d(TAG, "generate uri");
				title = StorageUtil.getPhotoTitle();
				mPath = StorageUtil.getCameraInternalStoragePath(mContext) + '/' + title + ".jpg";
				Long date = System.currentTimeMillis();
				imageUri = Storage.newImage(mContext.getContentResolver(), title,
						StorageUtil.getCameraInternalStoragePath(mContext), date, width, height);
			}
		}

		/**
		 * Maps the focus rectangle through the coordinate calculator, using the reader size set in
		 * setSavingEnvironment, and encodes the resulting x and y as bytes.
		 */
		private byte[] getFocusPointFromRect(MeteringRectangle mFocusRect) {
			Log.d(TAG, "rectangle X is " + mFocusRect.getX() + " and width is " + mFocusRect.getWidth() +
					"\n Y is " + mFocusRect.getY() + " and height is " + mFocusRect.getHeight());
			Point point = coordinateCalculator.getRefocuPoint(mFocusRect, mWidth, mHeight);
			Log.d(TAG, "point is ("+ point.x + ", "+ point.y + ")");
			return FileUtil.convertIntArrToByteArr(new int[]{point.x, point.y});
		}

		/**
		 * Ignored while a file is still being saved, so a new burst cannot redirect the pending
		 * file; otherwise clears the URI so createPicturePath chooses a new one.
		 */
		public void setSavingEnvironment(Context context, String path, int width, int height) {
			if (mSavingPictureCount != 0) {
				return;
			}
			mContext = context;
			mPath = path;
			imageUri = null;
			mWidth = width;
			mHeight = height;
		}
	}

	@Override
	public boolean active() {
		// Registers the JPEG callback and resets its state before the flow becomes active.
		if (jpegProcessService != null) {
			jpegProcessService.addJpegProcessCallback(jpegProcessCallback);
		}
		jpegProcessCallback.init();
		return super.active();
	}

	@Override
	public void deactive() {
		// Unregisters the JPEG callback and releases the barrier in case a burst was still in
		// progress.
		if (jpegProcessService != null) {
			jpegProcessService.removeJpegProcessCallback(jpegProcessCallback);
		}
		userActionService.removeBarrier(barrierAllEvent);
		super.deactive();
	}

	/**
	 * Receives the results of the burst and forwards them to the registered capture callbacks.
	 */
	protected final CaptureCallback captureCallback = new CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session,
				CaptureRequest request, TotalCaptureResult result) {
			super.onCaptureCompleted(session, request, result);
			// The inherited field keeps the latest result, overwritten by each frame of the burst.
			totalCaptureResult = result;
			for (CaptureCallback callback : captureCallbacks) {
				callback.onCaptureCompleted(session, request, result);
			}
			Log.d(TAG, "[schedule] onCaptureCompleted");
			Log.dmem(TAG, "onCaptureCompleted");
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session,
				CaptureRequest request, CaptureFailure failure) {
			// Any failed frame ends the whole refocus capture: listeners are told, saving state is
			// reset, the barrier is removed and the processing flag is cleared.
			for (CaptureCallback callback : captureCallbacks) {
				callback.onCaptureFailed(session, request, failure);
			}
			for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
				callback.onCaptureProcessFailed(new com.huawei.camera2.api.plugin.core.CaptureFailure(failure.getReason()));
			}
			Log.d(TAG, "[schedule] onCaptureFailed");
			jpegProcessCallback.init();
			userActionService.removeBarrier(barrierAllEvent);
			isInCaptureProcessing = false;
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session,
				CaptureRequest request, CaptureResult partialResult) {
			super.onCaptureProgressed(session, request, partialResult);
			for (CaptureCallback callback : captureCallbacks) {
				callback.onCaptureProgressed(session, request, partialResult);
			}
			Log.d(TAG, "onCaptureProgressed");
		}

		@Override
		public void onCaptureSequenceAborted(CameraCaptureSession session,
				int sequenceId) {
			super.onCaptureSequenceAborted(session, sequenceId);
			for (CaptureCallback callback : captureCallbacks) {
				callback.onCaptureSequenceAborted(session, sequenceId);
			}
			Log.d(TAG, "onCaptureSequenceAborted");
		}

		@Override
		public void onCaptureSequenceCompleted(CameraCaptureSession session,
				int sequenceId, long frameNumber) {
			super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
			for (CaptureCallback callback : captureCallbacks) {
				callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
			}
			Log.d(TAG, "onCaptureSequenceCompleted");
		}

		@Override
		public void onCaptureStarted(CameraCaptureSession session,
				CaptureRequest request, long timestamp, long frameNumber) {
			super.onCaptureStarted(session, request, timestamp, frameNumber);
			// Starts are counted per frame; only the eighth, the last of the burst, is forwarded,
			// and only while the flow is active, so listeners see one start per burst.
			captureTimes++;
			Log.begin(TAG, "captureTimes is "+captureTimes);
			if (captureTimes != 8) {
				return;
			}
			Log.begin(TAG, "[schedule] onCaptureStarted");
			if (isFlowActive) {
				for (CaptureCallback callback : captureCallbacks) {
					callback.onCaptureStarted(session, request, timestamp, frameNumber);
				}
			}
			Log.end(TAG, "[schedule] onCaptureStarted");
		}
	};

	/**
	 * Single instance registered with the JPEG service in active and reused for every burst.
	 */
	private final RefocusJpegProcessCallback jpegProcessCallback = new RefocusJpegProcessCallback();

	/**
	 * Set from the request in doCapture; when null, no location is written to the media store.
	 */
	private Location mLocation;
	public void setFocusRect(MeteringRectangle mFocusRect) {
		this.mFocusRect = mFocusRect;
	}


	private ThumbnailViewCallback mThumbnailViewCallback;
	/**
	 * Keeps only the first callback registered; later ones are ignored until
	 * unRegisterThumbnailViewCallback clears it.
	 */
	public void registerThumbnailViewCallback(ThumbnailViewCallback mThumbnailView) {
		if (mThumbnailViewCallback == null) {
			mThumbnailViewCallback = mThumbnailView;
		}
	}

	/**
	 * True from the first image of a burst until its file has been finished.
	 */
	public boolean isCapturing() {
		return mSavingPictureCount != 0;
	}

	/**
	 * Set in the constructor from the environment; turns the focus rectangle into the stored
	 * point.
	 */
	private CoordinateCalculator coordinateCalculator;
	public void unRegisterThumbnailViewCallback() {
		mThumbnailViewCallback = null;
	}
}
