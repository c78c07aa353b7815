/*
 * Loops forever: it samples CPU load through the owner, pauses each loaded plugin in turn for a
 * share of delayMillis that grows with the load, then sleeps delayMillis; an interrupt ends the
 * loop.
 */
package com.dratetro.cps.core;

import com.dratetro.cps.abstracts.ACpsPlugin;

import java.util.ArrayList;

class PluginLoader$1 implements Runnable {
    PluginLoader owner;
	private int delayMillis;
    
    /**
     * Divides before multiplying, so the share moves in whole hundredths: 250 ms gives 250/100 =
     * 2, then 2*92 = 184.
     */
    private int percentOf(int percent) {
    	return Math.round((delayMillis/100)*percent);
    }
    
	public void run() {
		while (true) {
			float ret = PluginLoader.getCpuLoad(owner);
			PluginLoader.getTag();
			// A copy taken under the list's lock, which loading and unloading hold too.
			ArrayList<ACpsPlugin> plugins;
			synchronized (PluginLoader.getPlugins(owner)) {
				plugins = new ArrayList<ACpsPlugin>(PluginLoader.getPlugins(owner));
			}
			for (ACpsPlugin plugin : plugins) {
				try {	
					if (ret > 0.95) {
						plugin.pause(percentOf(99));
					}  else if (ret > 0.85) {
						plugin.pause(percentOf(95));
					} else if (ret > 0.75) {
						plugin.pause(percentOf(92));
					} else if (ret > 0.65) {
						plugin.pause(percentOf(90));
					}
					
					// Runs for every plugin at any load, after whatever higher pause was chosen
					// above.
					plugin.pause(percentOf(80));
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					// Restores the interrupt flag before the loop is left.
					Thread.currentThread().interrupt();
					return;
				}
			}
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}   
	}

}
