/*
 * Runs face liveness detection on camera frames using a native detector wrapper and a worker
 * thread. detectWithImage queues every second frame, and the core thread takes frames in order and
 * turns each into a rotated grayscale float frame. It first waits for one well-placed, well-lit,
 * sharp, near-frontal face and keeps the sharpest such frame as the result. It then requires each
 * action queued by setDetectMode, open mouth or shake head, in turn. Progress, success and failure
 * codes travel through a Handler to the listener. init must come first, startLivnessDetect creates
 * the queue that frames need, and stopLivnessDetect must end the thread before deInit can release
 * the native side.
 */
package com.pingan.paeauth.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.pingan.paeauth.config.FaceDetectorConfig;
import com.pingan.paeauth.config.UserConfig;
import com.pingan.paeauth.config.UserTips;
import com.pingan.paeauth.entity.ImageData;
import com.pingan.paeauth.entity.PAFaceDetectorFrame;
import com.pingan.paeauth.mananger.impl.IPaFaceDetector;
import com.pingan.paeauth.utils.BitmapUtils;
import com.pingan.paeauth.utils.DebugUtil;
import com.pingan.paeauth.utils.FileUtils;
import com.pingan.paeauth.utils.YUVUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class PaLiveDetector {

	private static final String TAG = PaLiveDetector.class.getSimpleName();
	/**
	 * Local action code kept in mDetectList beside the UserConfig codes; a random single pick
	 * chooses either this value or the open-mouth code.
	 */
	private static final int LDM_SHAKE_HEAD = 8;
	private static PaLiveDetector instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static PaLiveDetector getInstance() {
		if (instance == null) {
			instance = new PaLiveDetector();
		}
		return instance;
	}

	private FaceDetectorCoreThread mCoreThread = null;
	private IPaFaceDetector mFaceDetectorListener;
	private BlockingDeque<ImageData> mImageDatas;
	private Thread mDetectThread;
	private Handler mHandler;
	/**
	 * Selects which action check detectLiveness runs; it stays LDM_NORMAL_FACE until an action is
	 * popped from mDetectList.
	 */
	private int mCurrentMode = UserConfig.LDM_NORMAL_FACE;
	/**
	 * Pending actions, consumed from the front; when it is null or empty, the face phase alone
	 * ends in success.
	 */
	private List<Integer> mDetectList = null;
	/**
	 * Read by the core loop between frames and cleared by stopLivnessDetect, by the handler on a
	 * final result, and by the core thread itself.
	 */
	private volatile boolean mRunDetectThread = false;
	/**
	 * True when the next frame of the action phase should pop a new action from mDetectList.
	 */
	private volatile boolean isNeedRandAction = true;
	/**
	 * Result frame handed to detectSuccess; the core thread sets it just before it posts
	 * DETECTION_SUCCESS.
	 */
	private PAFaceDetectorFrame paDetectFrame = null;
	/**
	 * Counts every frame passed in; its parity decides which frames are queued.
	 */
	private long mImageCountFromCamera = 0;
	private CallFaceDetect mCallFaceDetect;

	public PaLiveDetector(){
	}

	/**
	 * Returns 0 when the native init returns 0 and 5 for any other native result; mCallFaceDetect
	 * is created in both cases.
	 */
	public int init(Context context){
		String savePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
		// Must run before the native init, which loads its model files from the same files
		// directory.
		copyModules(context);
		mCallFaceDetect = new CallFaceDetect();
		int ret = mCallFaceDetect.init(savePath);
		DebugUtil.i("Module Initialize " + (ret == 0 ? "Success" : "Error"));
		return ret == 0 ? 0 : 5;
	}

	/**
	 * A new bounded queue per run drops frames left over from an earlier run, and the counter
	 * restarts the even/odd frame selection.
	 */
	private void reSet() {
	    mImageCountFromCamera = 0;
		mImageDatas = new LinkedBlockingDeque<>(FaceDetectorConfig.DETECTION_BLOCKING_DEQUE_MAX_SIZE);
	}

	public void startLivnessDetect() {
		// Does nothing while a run is active, or before init, or after deInit has nulled the
		// wrapper.
		if (!mRunDetectThread && mCallFaceDetect != null) {
			reSet();
			// The Handler binds to the calling thread's Looper, so listener callbacks run on the
			// thread that started detection, and that thread needs a Looper.
			mHandler = new MessageHandler();
			mCurrentMode = UserConfig.LDM_NORMAL_FACE;
			mCallFaceDetect.initial_Global();
			mCoreThread = new FaceDetectorCoreThread();
			// The core object is only used as a Runnable; mDetectThread is the thread that is
			// started and later interrupted and joined.
			mDetectThread = new Thread(mCoreThread);
			// The flag is set before start so the loop's first check already sees true.
			mRunDetectThread = true;
			mDetectThread.start();
			DebugUtil.i("StartDetector");
		}
		
	}

	public void stopLivnessDetect() {
		// Clearing the flag and interrupting the thread unblocks take() so the loop can end; the
		// frame in hand is finished first.
		mRunDetectThread = false;
		mCurrentMode = 0;
		try {
			if (mCoreThread != null){
                mDetectThread.interrupt();
                // join waits for run to return, so the native wrapper is no longer in use by the
                // worker when this method returns.
                mDetectThread.join();
				DebugUtil.i("StopDetector");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDetectThread = null;
			mCoreThread = null;
			// Dropping the handler and removing its queued messages means tips posted late by the
			// worker are not delivered.
			if (mFaceDetectorListener != null) {
				mFaceDetectorListener = null;
			}
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
		}
		
	}

	public void deInit() {
		mRunDetectThread = false;
		// The native detector is released only when no detect thread reference remains, which
		// stopLivnessDetect clears once the thread has ended.
		if (mDetectThread == null && mCallFaceDetect != null) {
			mCallFaceDetect.destroy();
			mCallFaceDetect = null;
            DebugUtil.i("DestoryDetector");
		}
		
	}

	/**
	 * Scans the mode bits from low to high. The open-mouth bit adds that action, and the
	 * random-single bit adds either shake head or open mouth by coin flip and ends the scan, so
	 * higher bits are ignored. Bits for any other value are skipped.
	 */
	public void setDetectMode(int modes) {
		// A value of 0 or 1 asks for no action, so no earlier action list is kept.
		if (modes <= UserConfig.LDM_NORMAL_FACE) {
			mCurrentMode = UserConfig.LDM_NORMAL_FACE;
			mDetectList = null;
			return;
		}
		if (mDetectList == null) {
			mDetectList = new ArrayList<>();
		}
		mDetectList.clear();
		// detectLiveness replaces this normal-face mode with the first action once the face phase
		// has succeeded.
		mCurrentMode = UserConfig.LDM_NORMAL_FACE;

		boolean isHasRandom = false;
        int command;
		for (int i = 0; (i < 32 && !isHasRandom); i++) {
            command = 1 << i;
			if ((modes & command) > 0) {
				switch (command) {
				case UserConfig.LDM_RANDOM_SINGLE:
					Random random = new Random();
					boolean isHead = random.nextBoolean();
					int mode = isHead ? LDM_SHAKE_HEAD : UserConfig.LDM_OPEN_MOUTH;
					mDetectList.add(mode);
					isHasRandom = true;
					break;

				case UserConfig.LDM_OPEN_MOUTH:
					mDetectList.add(UserConfig.LDM_OPEN_MOUTH);
					break;
				}
			}
		}

		// Two entries appear only when the open-mouth bit is scanned before the random bit; their
		// order is then shuffled so the sequence varies.
		if (!(mDetectList.isEmpty()) && mDetectList.size() > 1) {
			Collections.shuffle(mDetectList);
		}
	}

	/**
	 * Called for each camera frame. The listener is replaced on every call, and frames arriving
	 * before startLivnessDetect are dropped because the queue is still null. Only even-numbered
	 * calls are queued: calls 1 to 4 queue frames 2 and 4. offer never blocks, so a frame is
	 * dropped when the queue is full.
	 */
	public synchronized void detectWithImage(byte[] frame, final int cameraMode, int ori, int height, int width, IPaFaceDetector faceDetectorListener) {
		mFaceDetectorListener = faceDetectorListener;
		ImageData idata = null;
        mImageCountFromCamera++;
		if (mImageDatas != null) {
			try {
				// ImageData takes width before height, the reverse of this method's parameter
				// order.
				idata = new ImageData(frame, cameraMode, ori, width, height);
			} catch (Exception e) {
				// The frame is skipped, and the counter has already advanced, so the parity of
				// later frames shifts.
				return;
			}

			try {
				if (mImageCountFromCamera % 2 == 0) {
					mImageDatas.offer(idata);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the face rectangle as x, y, width, height from rect_suc, or uses all zeros when
	 * rect_suc is null.
	 */
	private static PAFaceDetectorFrame getPALivenessDetectionFrame(byte[] yuvData, int[] rect_suc) {
		PAFaceDetectorFrame paDetectionFrame = new PAFaceDetectorFrame();
		paDetectionFrame.setYuvData(yuvData);
		if (rect_suc != null) {
			paDetectionFrame.setRect_x(rect_suc[0]);
			paDetectionFrame.setRect_y(rect_suc[1]);
			paDetectionFrame.setRect_width(rect_suc[2]);
			paDetectionFrame.setRect_height(rect_suc[3]);
		} else {
			paDetectionFrame.setRect_x(0);
			paDetectionFrame.setRect_y(0);
			paDetectionFrame.setRect_width(0);
			paDetectionFrame.setRect_height(0);
		}
		return paDetectionFrame;
	}

	/**
	 * Posts a tip code to the listener thread; once stopLivnessDetect has nulled the handler, the
	 * code is dropped.
	 */
	private void handlerMessage(int what) {
		if (mHandler != null)
			mHandler.sendEmptyMessage(what);
	}

	/**
	 * Checks the code in this order: 101 to 299 is progress, DETECTION_SUCCESS delivers
	 * paDetectFrame, and anything above DETECTION_SUCCESS is a failure. Both final outcomes clear
	 * the run flag, and all other codes are ignored.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int tip = msg.what;
			if (tip > 100 && tip < 300) {
				mFaceDetectorListener.detecting(tip);
			} else if (tip == UserTips.DETECTION_SUCCESS) {
				mFaceDetectorListener.detecting(tip);
				mFaceDetectorListener.detectSuccess(paDetectFrame);
				mRunDetectThread = false;
			} else if (tip > UserTips.DETECTION_SUCCESS) {
				mFaceDetectorListener.detectFailed(tip);
				mRunDetectThread = false;
			}
		}
	}

	private final class FaceDetectorCoreThread extends Thread {

		/**
		 * A face's brightness must lie in 55 to 200 inclusive; values outside that range trigger
		 * dark or light tips.
		 */
		private static final float BRIGHTNESS_MAX_THRESHOLD = 200;
		private static final float BRIGHTNESS_MIN_THRESHOLD = 55;

		/**
		 * Frames whose blurness score is below 0.1 count as blurred; a higher score is kept as the
		 * better frame.
		 */
		private static final float MOTIONBLURNESS_THRESHOLD = 0.1f;
		private static final float EYE_OPEN_THRESHOLD = 0.2f;
		private static final float MOUTH_MOVE_THRESHOLD = 0.15f;

        private static final float SCALE_FACTOR = 0.5f;

		private ImageData best_one_last = null;
		private float mMotionBlurnessBestOneLast = -100;
		/**
		 * Counts how many times the best frame was replaced, not how many frames were seen; the
		 * face phase ends when it reaches BEST_IMAGE_COUNT_LIMIT.
		 */
		private int mBestOneLast = 0;
		private int[] mBestRefinedLast = null;
		private float mBrightnessLast = 0;
		/**
		 * These counters throttle tips: with a gap of N, a tip shows only on the Nth, 2Nth and
		 * later bad frames of that kind.
		 */
		private int mBrightTipsCounter = 0;
		private int mNoFaceTipsCounter = 0;
		private int mMotionTipsCounter = 0;

		/**
		 * The first frame of each action kind reinitializes the native state and posts that
		 * action's start tip.
		 */
		private boolean isMouthDetectFirst = true;
		private boolean isHeadDetectFirst = true;

		private PAFaceDetectorFrame mDetectFrame = null;

		/**
		 * Switches each frame from the face checks to the action checks once a result frame
		 * exists.
		 */
		private boolean mHadNormalFace = false;

		@Override
		public synchronized void run() {
			ImageData imageData;
			mMotionBlurnessBestOneLast = -100;
			mHadNormalFace = false;
			// take blocks until a frame arrives; when the thread is interrupted, imageData becomes
			// null and the loop breaks.
			while (mRunDetectThread) {
				try {
					imageData = mImageDatas.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					imageData = null;
				}
				if (imageData == null) {
					break;
				}
				if (!mHadNormalFace) {
					detectNormalFace(imageData);
				} else {
					detectLiveness(imageData);
				}
			}
		}
		
		private void detectLiveness(ImageData imageData) {
			// Pops the next action only when the previous one has succeeded, so the frame after a
			// success starts the following action.
			if (isNeedRandAction && mDetectList != null && !mDetectList.isEmpty()) {
				mCurrentMode = mDetectList.get(0);
				mDetectList.remove(0);
				isNeedRandAction = false;
			}
			if (mCurrentMode == UserConfig.LDM_OPEN_MOUTH) {
				detectOpenMouth(imageData);
			} else if (mCurrentMode == LDM_SHAKE_HEAD) {
				detectShakeHead(imageData);
			}
		}

		private void detectOpenMouth(ImageData data) {
			if (isMouthDetectFirst) {
				mCallFaceDetect.initial_Global();
				isMouthDetectFirst = false;
				handlerMessage(UserTips.DECTECT_MOUTH_START);
			}

			setDetectFrameOriention(data);
			
			// Tracks the face from the previous frame; a first element of 1 means tracking
			// succeeded and elements 1 to 4 hold the rectangle.
			int[] face_rect1 = mCallFaceDetect.LMS_TrackFaceRect(data.getDetectFrame(), data.getHeight(), data.getWidth());

			if (face_rect1[0] == 1) {
				// A one-element array serves as an output slot that the native call fills; the
				// value is stored on the result frame as mouth motion.
				float[] diff_mouth = {3.0f};
				// Returns 1 when the mouth moved beyond 0.15.
				int mouth_activity = mCallFaceDetect.MouthActiveDetector(MOUTH_MOVE_THRESHOLD, diff_mouth);
				mDetectFrame.setMouthMotion(diff_mouth[0]);
				if (mouth_activity == 1) {
					// Success is posted only when no actions remain; otherwise the next frame pops
					// the next action.
					if (mDetectList == null || mDetectList.size() == 0) {
						mRunDetectThread = false;
						isNeedRandAction = false;
						handlerMessage(UserTips.DETECTION_SUCCESS);
						DebugUtil.i("DETECTION_MOUTH_SUCCESS");
					} else {
						isNeedRandAction = true;
					}
					return;
				}
			}

			// The mouth action uses threshold 200, while the head action below uses 300.
			int thresT = 200;
            float thresR = 0;
            float RR = 0, YY = 0, PP = 0;
			// Reached on every frame where tracking failed or the mouth has not yet moved. A
			// nonzero velocity result fails the run; otherwise the tracking result is checked for
			// discontinuity.
			int noncontinuityAttackFlag = mCallFaceDetect.VelocityEstimate(face_rect1[1], face_rect1[2], face_rect1[3], face_rect1[4], RR, YY, PP, 0.0f, thresT, thresR);
			if (noncontinuityAttackFlag != 0) {
				handlerMessage(UserTips.DETECTION_FAILED_DISCONTINUITYATTACK);
				DebugUtil.error("DETECTION_FAILED_DISCONTINUITYATTACK ===1");
				mRunDetectThread = false;
			} else {
                int faceResult = face_rect1[0];
                noncontinuityAttackFlag = mCallFaceDetect.NoncontinuityAttack(faceResult);
				if (noncontinuityAttackFlag == 1) {
					handlerMessage(UserTips.DETECTION_FAILED_DISCONTINUITYATTACK);
					DebugUtil.error("DETECTION_FAILED_DISCONTINUITYATTACK ===2");
					mRunDetectThread = false;
				}
			}
		}

		private void detectShakeHead(ImageData data) {
			if (isHeadDetectFirst) {
				mCallFaceDetect.initial_Global();
				isHeadDetectFirst = false;
				handlerMessage(UserTips.DECTECT_HEAD_START);
			}
			
			setDetectFrameOriention(data);

			int[] face_rect1 = mCallFaceDetect.LMS_TrackFaceRect(data.getDetectFrame(), data.getHeight(), data.getWidth());

			if (face_rect1[0] == 1) {
				// Pose values arrive scaled by 100, and pitch is shifted down by 8: a raw pitch of
				// 1200 gives 12 minus 8, which is 4.
				float[] landmarks = new float[3]; 
				int[] pose_ret = mCallFaceDetect.Get_Pose_Detect(landmarks);
                // A failed pose estimate skips the whole frame, including the continuity checks
                // below.
                if (pose_ret[0] != 0) {
                    return;
                }
                float R = pose_ret[3] / 100.f;
                float Y = pose_ret[1] / 100.f;
                float P = pose_ret[2] / 100.f - 8;

                // 判断头部转动
                int head_activity = mCallFaceDetect.HeadActiveDetector(Y, R, P);
                mDetectFrame.setHeadMotion(head_activity);
                // Unlike the mouth detector, this detector signals a completed head action with 0.
                if (head_activity == 0) {
                    if (mDetectList == null || mDetectList.size() == 0) {
                        mRunDetectThread = false;
                        isNeedRandAction = false;
                        handlerMessage(UserTips.DETECTION_SUCCESS);
                        DebugUtil.i("DETECTION_HEAD_SUCCESS");
                    } else {
                        isNeedRandAction = true;
                    }
                    return;
                }
			}

			// These continuity checks run for each frame where tracking failed or the head action
			// is not yet complete.
			int thresT = 300;
            float thresR = 0;
            float RR = 0, YY = 0, PP = 0;
			int noncontinuityAttackFlag = mCallFaceDetect.VelocityEstimate(face_rect1[1], face_rect1[2], face_rect1[3], face_rect1[4], RR, YY, PP, 0.0f, thresT, thresR);
			if (noncontinuityAttackFlag != 0) {
				handlerMessage(UserTips.DETECTION_FAILED_DISCONTINUITYATTACK);
				DebugUtil.error("DETECTION_FAILED_DISCONTINUITYATTACK ===3");
				mRunDetectThread = false;
			} else {
                int faceResult = face_rect1[0];
                noncontinuityAttackFlag = mCallFaceDetect.NoncontinuityAttack(faceResult);
				if (noncontinuityAttackFlag == 1) {
					handlerMessage(UserTips.DETECTION_FAILED_DISCONTINUITYATTACK);
					DebugUtil.error("DETECTION_FAILED_DISCONTINUITYATTACK ===4");
					mRunDetectThread = false;
				}
			}
		}

		private void detectNormalFace(ImageData data) {
			//拿到Matrix并处理
            setDetectFrameOriention(data);

			// 脸部定位,1有人脸定位成功，0有人脸定位失败，-1输入图像尺寸错误
            //拿到的Rect为第一个Rect(只对第一个处理)，是否是0，是的话处理做特征点，返回人脸宽、高
			int[] face_rect = mCallFaceDetect.LMS_GetFaceRect(data.getDetectFrame(), data.getHeight(), data.getWidth());

			// -2 is handled like -1 and ignored, and -3 is handled like 0 and counted as no face.
			if (face_rect[0] == -1 || face_rect[0] == -2) {
			    // TODO 输入图像错误
            } else if (face_rect[0] == 0 || face_rect[0] == -3) {
                mNoFaceTipsCounter++;
                if (mNoFaceTipsCounter % FaceDetectorConfig.TIPS_SHOW_GAP == 0) {
                    handlerMessage(UserTips.NO_FACE);
                }
			} else if(face_rect[0] > 1) {
                handlerMessage(UserTips.MUTII_FACE);
                // TODO 检测到多张人脸，需要处理
            } else {
				handlerMessage(UserTips.HAS_FACE);
				// Mirrors x so that it is measured from the right edge: width 480, x 100 and face
				// width 120 give 480 minus 100 minus 120, which is 260.
				float cor_x = data.getWidth() - face_rect[1] - face_rect[3]; //水平镜像
				float cor_y = face_rect[2];
				float cor_w = face_rect[3];
				float cor_h = face_rect[4];

				// The face is too near when it is wider than 40% of the frame: 200 out of 480 is
				// about 0.42.
				if (cor_w * 1.0 / data.getWidth() > 0.4) {
					handlerMessage(UserTips.TOO_NEAR);
				} else if (cor_x - 0.5f * cor_w < 0) {
					// Whether the tip says left or right depends on the camera facing and the
					// rotation code, because mirroring and rotation each flip the horizontal
					// direction.
					if ((data.getCameraMode() == Camera.CameraInfo.CAMERA_FACING_FRONT && data.getDetectFrameRotate() == 0) ||
							(data.getCameraMode() == Camera.CameraInfo.CAMERA_FACING_BACK && data.getDetectFrameRotate() != 0)) {
						handlerMessage(UserTips.TOO_RIGHT);
					} else {
						handlerMessage(UserTips.TOO_LEFT);
					}
				} else if (cor_x + cor_w + 0.5f * cor_w > data.getWidth()){
					if ((data.getCameraMode() == Camera.CameraInfo.CAMERA_FACING_FRONT && data.getDetectFrameRotate() == 0) ||
							(data.getCameraMode() == Camera.CameraInfo.CAMERA_FACING_BACK && data.getDetectFrameRotate() != 0)) {
						handlerMessage(UserTips.TOO_LEFT);
					} else {
						handlerMessage(UserTips.TOO_RIGHT);
					}
				} else if (cor_y + cor_h + 0.5f * cor_h > data.getHeight()) {
					handlerMessage(UserTips.TOO_DOWN);
				} else if(cor_y - 0.5f * cor_h < 0) {
					handlerMessage(UserTips.TOO_UP);
				} else {
					// Brightness and blur are measured on the unmirrored rectangle from the native
					// call.
					float brightness = mCallFaceDetect.Brightness(data.getDetectFrame(), data.getHeight(), data.getWidth(), face_rect[1], face_rect[2], face_rect[3], face_rect[4]);
					if (!(brightness >= BRIGHTNESS_MIN_THRESHOLD && brightness <= BRIGHTNESS_MAX_THRESHOLD)) {
						mBrightTipsCounter++;
						if (mBrightTipsCounter % FaceDetectorConfig.TIPS_SHOW_GAP == 0) {
							if (brightness < BRIGHTNESS_MIN_THRESHOLD) {
								handlerMessage(UserTips.TOO_DARK);
							} else {
								handlerMessage(UserTips.TOO_LIGHT);
							}
						}
					} else {
						// Holds the latest in-range brightness, which need not belong to the best
						// frame.
						mBrightnessLast = brightness;
						float motionBlurness = mCallFaceDetect.getMotionBlurness(data.getDetectFrame(), data.getHeight(), data.getWidth(), face_rect[1], face_rect[2], face_rect[3], face_rect[4]);
						if (!(motionBlurness >= MOTIONBLURNESS_THRESHOLD)) {
							mMotionTipsCounter++;
							if ((mMotionTipsCounter % FaceDetectorConfig.TIPS_SHOW_GAP) == 0) {
								handlerMessage(UserTips.TOO_BLUR);
							}
						} else {
							float[] landmarks = new float[3]; 
							int[] pose_ret = mCallFaceDetect.Get_Pose_Detect(landmarks);
                            if (pose_ret[0] != 0) {
                                return;
                            }
                            float R = pose_ret[3] / 100.f;
                            float Y = pose_ret[1] / 100.f;
                            float P = pose_ret[2] / 100.f - 8;

                            // Every angle must lie within plus or minus 15, so a yaw of 16 rejects
                            // the frame without a tip.
                            if (!(R > 15 || R < -15 || Y > 15 || Y < -15 || P > 15 || P < -15)) {
								int[] back_end_face_rect = new int[4];
								back_end_face_rect[0] = face_rect[1];
								back_end_face_rect[1] = face_rect[2];
								back_end_face_rect[2] = face_rect[3];
								back_end_face_rect[3] = face_rect[4];

								// Keeps the sharpest frame. A tie does not replace it: scores 0.3
								// then 0.25 leave the count at 1, and a later 0.35 replaces the
								// frame and raises the count to 2.
								if (best_one_last == null) {
									best_one_last = data;
									mBestOneLast++;
									mBestRefinedLast = BitmapUtils.refineRect(data.getWidth(), data.getHeight(), back_end_face_rect);
									mMotionBlurnessBestOneLast = motionBlurness;
								} else if (motionBlurness > mMotionBlurnessBestOneLast) {
									mMotionBlurnessBestOneLast = motionBlurness;
									best_one_last = data;
									mBestOneLast++;
									mBestRefinedLast = BitmapUtils.refineRect(data.getWidth(), data.getHeight(), back_end_face_rect);
								}

								// The image and rectangle come from the best frame, while yaw,
								// pitch, roll, frame size and rotation come from the current
								// frame.
								if(mBestOneLast >= FaceDetectorConfig.BEST_IMAGE_COUNT_LIMIT && best_one_last != null && mBestRefinedLast != null) {
									mDetectFrame = getPALivenessDetectionFrame(best_one_last.getImage(), mBestRefinedLast);
									mDetectFrame.setBrightness(mBrightnessLast);
									mDetectFrame.setMotionblurness(mMotionBlurnessBestOneLast);
									mDetectFrame.setYaw(Y);
									mDetectFrame.setPitch(P);
									mDetectFrame.setRotate(R);

									mDetectFrame.setFrameHeight(data.getHeight());
									mDetectFrame.setFrameWidth(data.getWidth());
									mDetectFrame.setDetectFrameRotate(data.getDetectFrameRotate());
									Bitmap livnessImage = BitmapUtils.getLivnessBitmap(mDetectFrame);

									mDetectFrame.setLivnessBitmap(livnessImage);

									mDetectFrame.setLivnessHeadBitmap(BitmapUtils.getLivnessHeadBitmap(mDetectFrame, livnessImage));
									// paDetectFrame is set before DETECTION_SUCCESS is posted, so
									// the handler delivers this frame.
									paDetectFrame = mDetectFrame;
									mHadNormalFace = true;
									if (mDetectList == null || mDetectList.size() == 0) {
										mRunDetectThread = false;
										handlerMessage(UserTips.DETECTION_SUCCESS);
										DebugUtil.i("DETECTION_SUCCESS");
									} else {
										isNeedRandAction = true;
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Converts the YUV image into an upright grayscale float frame. For 90 and 270 it swaps
		 * the width and height stored on data, so later getWidth and getHeight describe the
		 * rotated frame; front and back cameras rotate in opposite directions for these two cases.
		 */
		private void setDetectFrameOriention(ImageData data) {
            int mode = data.getCameraMode();
            int ori = data.getOri();
            int width = data.getWidth();
            int height = data.getHeight();

			// Sized before any swap; the product of width and height stays the same after the
			// swap.
			float[] idata_float = new float[width * height];
            int rotate;
            switch (ori) {
                case 0:
                    rotate = 3;
                    YUVUtils.yuv2grayRotate0(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    break;

                case 90:
                    rotate = 2;
                    data.setHeight(width);
                    data.setWidth(height);
                    if(mode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        YUVUtils.yuv2grayRotate90(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    } else {
                        rotate = 0;
                        YUVUtils.yuv2grayRotate270(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    }
                    break;
                case 180:
                    rotate = 1;
                    YUVUtils.yuv2grayRotate180(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    break;
                case 270:
                    rotate = 2;
                    data.setHeight(width);
                    data.setWidth(height);
                    if(mode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = 0;
                        YUVUtils.yuv2grayRotate270(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    } else {
                        YUVUtils.yuv2grayRotate90(idata_float, data.getImage(), data.getWidth(), data.getHeight());
                    }
                    break;
                default:
                    rotate = 2;
                    break;
            }
            // The rotation code stored here selects the left/right tip direction in
            // detectNormalFace.
            data.setDetectFrameRotate(rotate);
            data.setDetectFrame(idata_float);
		}
	}

	/**
	 * Copies the model binary and XML into the files directory only when they are absent; existing
	 * copies are kept as they are.
	 */
	private void copyModules(Context context) {
		String savePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		String fileBinName = savePath + FaceDetectorConfig.BIN_NAME;
		String fileXmlName = savePath + FaceDetectorConfig.XML_NAME;
		if(!FileUtils.fileIsExists(fileBinName)){
			FileUtils.copy(context, FaceDetectorConfig.BIN_NAME, savePath, FaceDetectorConfig.BIN_NAME);
		}
		if(!FileUtils.fileIsExists(fileXmlName)){
			FileUtils.copy(context, FaceDetectorConfig.XML_NAME, savePath, FaceDetectorConfig.XML_NAME);
		}
	}

}
