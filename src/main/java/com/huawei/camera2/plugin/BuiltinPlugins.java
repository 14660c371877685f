/*
 * Holds the fixed, ordered tables of built-in activators, split into core functions, all modes and
 * other functions, and hands them out as lists. getCoreModes chooses a single startup mode from a
 * class name and remembers its position. getOtherModes then returns every other mode, so it
 * depends on getCoreModes having run first. The tables are static, so every BuiltinPlugins
 * instance shares the same activator objects. An instance only keeps which startup mode was chosen
 * and whether it was found among the built-in modes.
 */
package com.huawei.camera2.plugin;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuiltinPlugins {
	
	private final static String TAG = "osgi NCAM_" + BuiltinPlugins.class.getSimpleName();
	
	// DO NOT change the following sequence unless you know what you are doing
	private static BuiltinPluginActivator[] coreFunctions = {
			new com.huawei.camera2.function.simpleparameter.Activator(),//Always the first function
			new com.huawei.camera2.function.targettracking.Activator(),
			new com.huawei.camera2.function.focus.Activator(),
			new com.huawei.camera2.function.zoom.Activator(),
			new com.huawei.camera2.function.flash.Activator(),
			new com.huawei.camera2.function.storage.Activator(),
			new com.huawei.camera2.function.highvideofps.Activator(),
			new com.huawei.camera2.function.effect.Activator(),
			new com.huawei.camera2.function.rawphoto.Activator(),
			new com.huawei.camera2.function.colormode.Activator(),
			new com.huawei.camera2.function.timercapture.Activator(),
			new com.huawei.camera2.function.facedetection.Activator()
	};
	
	//Select one of these modes as the startupMode according to specific startup sequence
	private static BuiltinPluginActivator[] allModes = {
			new com.huawei.camera2.mode.photo.Activator(),
			new com.huawei.camera2.mode.prophoto.Activator(),
			new com.huawei.camera2.mode.provideo.Activator(),
			new com.huawei.camera2.mode.prowhiteblackphoto.Activator(),
			new com.huawei.camera2.mode.burst.Activator(),
			new com.huawei.camera2.mode.video.Activator(),
			new com.huawei.camera2.mode.beauty.Activator(),
			new com.huawei.camera2.mode.beautyvideo.Activator(),
			new com.huawei.camera2.mode.whiteblack.Activator(),
			new com.huawei.camera2.mode.hdr.Activator(),
			new com.huawei.camera2.mode.documentrecognition.Activator(),
			new com.huawei.camera2.mode.timelapse.Activator(),
			new com.huawei.camera2.mode.aperturephoto.Activator(),
			new com.huawei.camera2.mode.aperturevideo.Activator(),
			new com.huawei.camera2.mode.supernight.Activator(),
			new com.huawei.camera2.mode.voicephoto.Activator(),
			new com.huawei.camera2.mode.more.Activator(),
            new com.huawei.camera2.mode.watermark.Activator(),
            new com.huawei.camera2.mode.lightpainting.Activator(),
            new com.huawei.camera2.mode.slowmotion.Activator(),
			new com.huawei.camera2.mode.panorama.front.Activator(),
			new com.huawei.camera2.mode.panorama.back.Activator(),
			new com.huawei.camera2.mode.panorama3d.Activator(),
			new com.huawei.camera2.mode.refocus.Activator(),
			new com.huawei.camera2.mode.aperturewhiteblack.Activator(),
			new com.huawei.camera2.mode.makeup.Activator()
	};
	
	/**
	 * Separate from coreFunctions so callers can start these activators in a later pass.
	 */
	private static BuiltinPluginActivator[] otherFunctions = {
			new com.huawei.camera2.function.keyevent.Activator(),//Always the first function
			new com.huawei.camera2.function.screen.Activator(),
			new com.huawei.camera2.function.storagelocation.Activator(),
			new com.huawei.camera2.function.smilecapture.Activator(),
			new com.huawei.camera2.function.assistantline.Activator(),
			new com.huawei.camera2.function.mute.Activator(),
			new com.huawei.camera2.function.iso.Activator(),
			new com.huawei.camera2.function.whitebalance.Activator(),
			new com.huawei.camera2.function.lcd.Activator(),
			new com.huawei.camera2.function.stereo.Activator(),
			new com.huawei.camera2.function.beauty.Activator(),
			new com.huawei.camera2.function.thumbnail.Activator(),
			new com.huawei.camera2.function.hwwearable.Activator(),
			new com.huawei.camera2.function.voicecapture.Activator(),
			new com.huawei.camera2.function.touchcapture.Activator(),
			new com.huawei.camera2.function.smartscene.Activator(),
			new com.huawei.camera2.function.radar.Activator(),
			new com.huawei.camera2.function.imageadjust.Activator(),
			new com.huawei.camera2.function.rapidsupport.Activator(),
			new com.huawei.camera2.function.pro.Activator(),
			new com.huawei.camera2.function.longpress.Activator(),
			new com.huawei.camera2.function.flashassistfocus.Activator(),
			new com.huawei.camera2.function.meiwo.Activator(),
			new com.huawei.camera2.function.guidance.Activator(),
			new com.huawei.camera2.function.location.Activator(),
			new com.huawei.camera2.function.horizonlevel.Activator(),
            new com.huawei.camera2.function.superzoom.Activator(),
            new com.huawei.camera2.function.bdreporter.Activator(),
            new com.huawei.camera2.function.dualcamerastatus.Activator(),
            new com.huawei.camera2.function.aperture.Activator(),
            new com.huawei.camera2.function.watermark.Activator(),
			new com.huawei.camera2.function.abnormalsdcarddetect.Activator(),
      new com.huawei.camera2.function.mutemusicfm.Activator(),
			new com.huawei.camera2.function.overhot.Activator(),
			new com.huawei.camera2.function.makeup.Activator()
	};
	
	/**
	 * Position in allModes of the chosen startup mode. It starts at 0, the first entry, until
	 * getCoreModes finds a match.
	 */
	private int startupModeIndex = 0;
	
	/**
	 * Set to true only when getCoreModes matches a built-in mode. No later call sets it back to
	 * false.
	 */
	private boolean isStartupModeExitedInBuiltin;

	public BuiltinPlugins(){
	    isStartupModeExitedInBuiltin = false;
	}
	
	public List<BuiltinPluginActivator> getCoreFunctions(){
		return CollectionUtil.arrayToList(coreFunctions);
	}

	/**
	 * startupMode must be a qualified class name that contains a dot. The last segment is swapped
	 * for Activator. For example, com.huawei.camera2.mode.video.X becomes
	 * com.huawei.camera2.mode.video.Activator, which matches index 5. A name with no dot makes
	 * substring(0, -1) throw, and a null name throws a NullPointerException.
	 */
	public List<BuiltinPluginActivator> getCoreModes(String startupMode){
        String pattern = ".";
        String activatorPath = ".Activator";
        String modePath = startupMode.substring(0,startupMode.lastIndexOf(pattern));
		String realActivatorPath = modePath + activatorPath;
		// Reset on every call, so a name that matches nothing falls back to the first mode in
		// allModes.
		startupModeIndex = 0;
		for(int i=0;i<allModes.length;i++){
			// Compares the exact runtime class name, so only an activator whose class is named
			// exactly this way matches.
			if(allModes[i].getClass().getName().equals(realActivatorPath)){
				startupModeIndex = i;
				isStartupModeExitedInBuiltin = true;
				break;
			}
		}
		// Always returns exactly one activator, in an immutable list.
		return Collections.singletonList(allModes[startupModeIndex]);
	}
	
	public List<BuiltinPluginActivator> getOtherFunctions(){
		return CollectionUtil.arrayToList(otherFunctions);
	}
	
	public List<BuiltinPluginActivator> getOtherModes(){
		// Capacity is one less than allModes because exactly one mode, the startup mode, is left
		// out.
		List<BuiltinPluginActivator> otherModes = new ArrayList<BuiltinPluginActivator>(allModes.length-1);
		for(int i=0;i<allModes.length;i++){
			// Leaves out whatever startupModeIndex holds now. Before any getCoreModes call that is
			// index 0, so the first mode is the one omitted.
			if(i != startupModeIndex){
				otherModes.add(allModes[i]);
			}
		}
		return otherModes;
	}

	public boolean isStartupModeExitedInBuiltin() {
		return isStartupModeExitedInBuiltin;
	}
}
