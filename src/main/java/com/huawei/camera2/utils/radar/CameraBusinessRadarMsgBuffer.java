/*
 * Keeps a newest-first list of at most 200 timestamped key messages and renders those relevant to
 * one report into a single text. Matching messages are appended only while the text stays below
 * 512 characters. appendMsg and dumpMsgBuffer both lock the list, so callers on other threads and
 * the reporting thread can share one instance.
 */
package com.huawei.camera2.utils.radar;

import java.util.Calendar;
import java.util.LinkedList;

public class CameraBusinessRadarMsgBuffer {
    private final LinkedList<CameraBusinessRadarMsg> mMsgList = new LinkedList();

    public static class CameraBusinessRadarMsg {
        private String mBugType;
        private String mMsg;
        private String mSceneID;

        public CameraBusinessRadarMsg(String bugType, String sceneId, String msg) {
            // The time of day is fixed when the message is created, not when it is dumped.
            this.mMsg = CameraBusinessRadarMsgBuffer.getLightTimeStamp() + ":" + msg;
            this.mBugType = bugType;
            this.mSceneID = sceneId;
        }

        public String getBugType() {
            return this.mBugType;
        }

        public String getMsg() {
            return this.mMsg;
        }

        public String getSceneID() {
            return this.mSceneID;
        }
    }

    public static String getLightTimeStamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar fields 11, 12 and 13 are hour of day, minute and second, written without zero
        // padding, e.g. 9:5:7.
        return mCalendar.get(11) + ":" + mCalendar.get(12) + ":" + mCalendar.get(13);
    }

    /**
     * Builds year-month-day hour:minute:second from Calendar fields 1, 2, 5, 11, 12 and 13, all
     * unpadded.
     */
    public static String getTimeStamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar months are zero-based.
        return mCalendar.get(1) + "-" + (mCalendar.get(2) + 1) + "-" + mCalendar.get(5) + " " + mCalendar.get(11) + ":" + mCalendar.get(12) + ":" + mCalendar.get(13);
    }

    public void appendMsg(String bugType, String sceneId, String msg) {
        // A null bug type, scene or message drops the call without any change.
        if (bugType != null && sceneId != null) {
            if (msg != null) {
                synchronized (this.mMsgList) {
                    // Newest messages go first; the oldest one is dropped once 200 are kept.
                    if (this.mMsgList.size() >= 200) {
                        this.mMsgList.removeLast();
                    }
                    this.mMsgList.addFirst(new CameraBusinessRadarMsg(bugType, sceneId, msg));
                }
            }
        }
    }

    public String dumpMsgBuffer(String bugType, String sceneId, String extradata) {
        if (bugType == null || sceneId == null) {
            // Without a bug type or scene, only the extra data is returned, with no timestamp and
            // no buffered messages.
            return extradata;
        }
        StringBuilder mRadarMsg = new StringBuilder(512);
        mRadarMsg.append(getTimeStamp());
        mRadarMsg.append(":");
        mRadarMsg.append(extradata);
        mRadarMsg.append("\n");
        synchronized (this.mMsgList) {
            for (CameraBusinessRadarMsg msgItem : this.mMsgList) {
                boolean isSameScene = bugType.equals(msgItem.getBugType()) && sceneId.equals(msgItem.getSceneID());
                // Entries tagged bug_type_common go into every dump, alongside those matching both
                // bug type and scene.
                if (!isSameScene && !"bug_type_common".equals(msgItem.getBugType())) {
                    continue;
                }
                String msg = msgItem.getMsg();
                if (msg == null) {
                    continue;
                }
                // Stops at the first message that would bring the length to 512 or more, so older
                // matching messages are left out even if shorter. E.g. with 480 characters built,
                // a 40-character message ends the dump.
                if (mRadarMsg.length() + msg.length() >= 512) {
                    break;
                }
                mRadarMsg.append(msg);
                mRadarMsg.append("\n");
            }
        }
        return mRadarMsg.toString();
    }
}
