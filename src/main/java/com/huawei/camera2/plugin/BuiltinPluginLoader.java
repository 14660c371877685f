/*
 * Starts built-in plugin activators and acts as the register they call back into. Each activator's
 * start receives this loader. Its registerFunction and registerMode calls wrap the plugin with the
 * config's symbolic name and version and add it to the PluginManager. Activators can be started
 * one after another on the caller's thread, one at a time, or in parallel on a thread pool. After
 * the parallel path, waitThreadPoolExecutorDone must be called to stop the pool and wait for the
 * loads.
 */
package com.huawei.camera2.plugin;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.api.plugin.ModePlugin;
import com.huawei.camera2.plugin.function.FunctionPluginWrap;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BuiltinPluginLoader implements BuiltinPluginRegister{
	
	private final static String TAG = "osgi NCAM_" + BuiltinPluginLoader.class.getSimpleName();
	private final PluginManager pluginManager;
	private ThreadPoolExecutor executor = null;
	
	public BuiltinPluginLoader(PluginManager pluginManager){
		this.pluginManager = pluginManager;
	}
	
	public void loadBuiltinPlugins(List<BuiltinPluginActivator> list){
		Log.begin(TAG, "loadBuiltinPlugins " + list.size());
		for(BuiltinPluginActivator activator : list ){
			activator.start(this);
		}
		Log.end(TAG, "loadBuiltinPlugins " + list.size());
	}
	
	public void loadBuiltinPluginsEx(List<BuiltinPluginActivator> list){
		Log.begin(TAG, "loadBuiltinPluginsEx " + list.size());
		// The pool size follows the core count. A device reporting 1 core still gets 3 threads,
		// while one reporting 8 cores gets 8.
		int cpuCores = Runtime.getRuntime().availableProcessors();
        if (cpuCores < 2) {
            cpuCores = 3;
        }
        Log.d(TAG, "cpuCores is " + cpuCores);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are equal and the queue is unbounded, so the pool stays at
        // cpuCores threads and queues every extra task instead of rejecting it.
        executor = new ThreadPoolExecutor(
                cpuCores,
                cpuCores,
                10,
                unit,
                workQueue);
		for(BuiltinPluginActivator activator : list ){
            LoadTask loadTask = new LoadTask(BuiltinPluginLoader.this, activator);
            // execute returns at once, so this method ends before the activators finish. Their
            // registerFunction and registerMode calls may arrive from several pool threads at the
            // same time.
            executor.execute(loadTask);
		}
		Log.end(TAG, "loadBuiltinPluginsEx " + list.size());
	}
	
    /**
     * Static nested class that holds the loader explicitly, so each task calls the activator's
     * start with the same register object.
     */
    private static class LoadTask implements Runnable {
        private BuiltinPluginLoader loader;
        private BuiltinPluginActivator activator;

        public LoadTask(BuiltinPluginLoader loader, BuiltinPluginActivator activator) {
            this.loader = loader;
            this.activator = activator;
        }

        @Override
        public void run(){
            activator.start(loader);
        }
    }
	
	public void loadBuiltinSinglePlugin(BuiltinPluginActivator activator){
		Log.begin(TAG, "loadBuiltinSinglePlugin " + activator.toString());
		activator.start(this);
		Log.end(TAG, "loadBuiltinSinglePlugin " + activator.toString());
	}
	
	 @Override
	 public void registerFunction(FunctionPlugin functionPlugin,PluginConfig pluginConfig){
		 pluginManager.addFunction(new FunctionPluginWrap(functionPlugin, pluginConfig.getSymbolicName(), pluginConfig.getVersion()),false);
	}
	
	@Override
	public void registerMode(ModePlugin modePlugin,PluginConfig pluginConfig){
		pluginManager.addMode(new ModePluginWrap(modePlugin, pluginConfig.getSymbolicName(), pluginConfig.getVersion()),false);
	}

    /**
     * Does nothing unless loadBuiltinPluginsEx created a pool. shutdown lets queued tasks still
     * run but accepts no new ones.
     */
    public void waitThreadPoolExecutorDone() {
        if (executor == null) {
            return;
        }
        Log.begin(TAG, "waitThreadPoolExecutorDone");
        executor.shutdown();
        try {
            // Waits at most 2 seconds. On timeout or interrupt it only logs, and tasks that are
            // still running go on in the background.
            boolean isDone = executor.awaitTermination(2, TimeUnit.SECONDS);
            if (!isDone) {
                Log.e(TAG, "thread pool has not shutdown");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "wait activators load done error: " + e.getMessage());
        }
        // Cleared in every case, so a second call returns early until loadBuiltinPluginsEx creates
        // a new pool.
        executor = null;
        Log.end(TAG, "waitThreadPoolExecutorDone");
    }
}
