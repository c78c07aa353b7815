/*
 * Creates plugin classes by name, wires each to the shared context, result queue and a result
 * callback, and starts it. Later calls find plugins by name to invoke a method reflectively,
 * pause, resume or tear them down. The plugins list is the shared state, and its own monitor
 * guards every access to it. The static accessors give the companion loop the list, the CPU
 * sampler and the tag, and that loop locks the list while copying it.
 */
package com.dratetro.cps.core;

import android.content.Context;
import android.os.Looper;

import com.dratetro.cps.abstracts.ACpsPlugin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class PluginLoader {
	
	private static final String TAG = PluginLoader.class.getSimpleName();
	
	private Context		context	= null;
	private Object resultTarget = null;
	private Smelter resultQueue = null;
	private final ArrayList<ACpsPlugin>	plugins	= new ArrayList<ACpsPlugin>();

	public PluginLoader(Context context, Smelter resultQueue, Object resultTarget) {
		this.context = context;
		this.resultQueue = resultQueue;
		this.resultTarget = resultTarget;
	}

	static ArrayList<ACpsPlugin> getPlugins(PluginLoader loader) {
		return loader.plugins;
	}

	static float getCpuLoad(PluginLoader loader) {
		return loader.sampleCpuLoad();
	}

	static String getTag() {
		return TAG;
	}

	/**
	 * Reads /proc/stat twice, 360 ms apart, and returns the busy share of the CPU time in between.
	 */
	private float sampleCpuLoad() {
        float ret = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            // On the aggregate cpu line, the double space after the label leaves an empty token at
            // index 1, so user, nice and system are at 2 to 4, idle at 5, and iowait, irq and
            // softirq at 6 to 8.
            String[] loads = reader.readLine().split(" ");
            long idle1 = Long.parseLong(loads[5]);
            // Busy time counts iowait, irq and softirq along with user, nice and system.
            long cpu1 = Long.parseLong(loads[2]) + Long.parseLong(loads[3]) + Long.parseLong(loads[4])
                    + Long.parseLong(loads[6]) + Long.parseLong(loads[7]) + Long.parseLong(loads[8]);
            
            try {
                Thread.sleep(360);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            reader.seek(0);

            String load = reader.readLine();
            reader.close();
            loads = load.split(" ");

            long idle2 = Long.parseLong(loads[5]);
            long cpu2 = Long.parseLong(loads[2]) + Long.parseLong(loads[3]) + Long.parseLong(loads[4])
                    + Long.parseLong(loads[6]) + Long.parseLong(loads[7]) + Long.parseLong(loads[8]);
            // Busy delta over total delta: 30 busy and 70 idle ticks in between give 0.3.
            ret = (float)(cpu2 - cpu1) / (float)((cpu2 + idle2) - (cpu1 + idle1));

            
        } catch (IOException ex) {
            // On an I/O failure the method returns 0.
            ex.printStackTrace();
        }
        return ret;
	}
	
	public Object communicate(String pluginId, String method, Class<?>[] params, Object ... args) throws IllegalAccessException, 
		IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		
		ACpsPlugin plugin = null;
		// Only the lookup holds the lock; the first plugin whose name matches wins, and the call
		// itself runs outside the lock.
		synchronized (this.plugins) {
			for (ACpsPlugin tmp : plugins) {
				if (tmp.getName().equals(pluginId)) {
					plugin = tmp;
					break;
				}
			}
		}
		if (plugin == null) {
			throw new InvocationTargetException(new Throwable(), "Plugin not available.");
		}
		// getMethod finds public methods only, matched on the exact parameter types given.
		Object result = plugin.getClass().getMethod(method, params).invoke(plugin, args);
		plugin.doNotify();
		return result;
	}
	
	public void load(String[] clazzes, Method... resultCallbacks) {
		Looper currLooper = Looper.myLooper();
		// Prepares a Looper when the calling thread has none.
		if (currLooper == null) {
			Looper.prepare();
		}
		ACpsPlugin plugin;

		synchronized (this.plugins) {
			int ix = 0;
			for (String clazz : clazzes) {
				try {
					plugin = (ACpsPlugin)Class.forName(clazz).newInstance();
					
					plugin.injectContext(this.context, this.resultQueue, plugin);
					plugin.injectOnResultMethod(resultCallbacks[ix], this.resultTarget);
					// The class name becomes the plugin's name, which communicate and unloadPlugin
					// match on.
					plugin.setName(clazz);
					plugin.setPriority(Thread.MIN_PRIORITY);

					this.plugins.add(plugin);
					plugin.start();
				} catch (ClassNotFoundException ex) {
				} catch (Throwable ex) {
				}
				// Advances even when an entry fails, so resultCallbacks stays paired by index with
				// clazzes.
				ix += 1;
			}
		}
	}
	
	public synchronized void pausePlugins() {
		synchronized (this.plugins) {
			for (ACpsPlugin plugin : this.plugins) {
				plugin.onPause();
			}
		}
	}
	
	public synchronized void unloadAll() {
		synchronized (this.plugins) {
			for (ACpsPlugin plugin : this.plugins) {
				plugin.teardown();
			}
			this.plugins.clear();
		}
	}
	
	public synchronized void unloadPlugin(String clazz) {
		synchronized (this.plugins) {
			Iterator<ACpsPlugin> it = this.plugins.iterator();
			ACpsPlugin plugin;
			while (it.hasNext()) {
				plugin = it.next();
				// Tears down and removes every plugin with this name, not just the first.
				if (plugin.getName().equals(clazz)) {
					plugin.teardown();
					it.remove();
				}
			}
		}
	}
	
	public synchronized void unpausePlugins() {
		synchronized (this.plugins) {
			for (ACpsPlugin plugin : this.plugins) {
				plugin.onResume();	
			}
		}
	}	
}
