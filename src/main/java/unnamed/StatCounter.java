/*
 * Collects runtime statistics in one lazily created instance: a 100-entry CircularBuffer of
 * request and network-status events, and named counters mirrored into preferences. Buffer access
 * is synchronized on the buffer itself; the counter methods take no lock.
 */
package unnamed;

import android.content.SharedPreferences;

import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.utils.TimeUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class StatCounter {

	/**
	 * status holds an HTTP status code, -1 when the response was null, or the network type value
	 * for NETSTATUS entries. time is TimeUtils.now() when the entry was recorded.
	 */
	public static class LogEntry {
		public LogEntry(String key, int status, int time){
			this.key = key;
			this.status = status;
			this.time = time;
		}
		
		public String key;
		public int status;
		public int time;
	}
	private static StatCounter instance = null;
	
	private CircularBuffer<LogEntry> logBuffer = new CircularBuffer<LogEntry>(100);
	private HashMap<String,Integer> counters = new HashMap<String,Integer>();
	
	private StatCounter(){}
	public static StatCounter getInstance(){
		if(instance == null)
			instance = new StatCounter();
		return instance;
	}
	
	/**
	 * Seeds only the three static-item counters, each defaulting to 0. Any other key stays absent
	 * until addCounter first writes it.
	 */
	public void loadCounters(SharedPreferences preferences){
		counters.put("static-item-reply", preferences.getInt("static-item-reply", 0));
		counters.put("static-item-publish", preferences.getInt("static-item-publish", 0));
		counters.put("static-item-favor", preferences.getInt("static-item-favor", 0));
	}
	
	public void recordRequest(String key, HttpResponse response){
		int now = TimeUtils.now();
		synchronized(logBuffer){
			logBuffer.push(new LogEntry(key,
									    (response!=null)?response.getStatusLine().getStatusCode():-1,
									    now));
		}
	}

	public void recordNetStatus(Job.NetworkType networkType) {
		int now = TimeUtils.now();
		synchronized(logBuffer){
			logBuffer.push(new LogEntry("NETSTATUS", networkType.value, now));
		}
	}
	
	public List<LogEntry> getLogs(){
		List<LogEntry> logs = null;
		synchronized(logBuffer){
			logs = logBuffer.toList();
		}
		return logs;
	}
	
	/**
	 * "collection" and "follow" are counted live by BookshelfController with types -1 and 0 rather
	 * than read from the map. Any other key missing from the map reads as 0.
	 */
	public int getCounter(String key){
		switch(key){
		case "collection":
			return BookshelfController.getInstance().countByType(-1);
		case "follow":
			return BookshelfController.getInstance().countByType(0);
		}
		Integer result = counters.get(key);
		if(result == null)
			return 0;
		return (int)result;
	}
	
	public void increase(String key){
		addCounter(key, 1);
	}
	
	/**
	 * Adds offset to the stored value and floors the sum at 0; for example, stored 3 with offset
	 * -5 gives 0. The result goes into the map and also into preferences, through ConfigManager's
	 * editor followed by apply.
	 */
	public void addCounter(String key, int offset){
		Integer cnt = counters.get(key);
		if(cnt != null)
			offset += cnt;
		offset = (offset<0)?0:offset;
		counters.put(key, offset);
		ConfigManager.getEditor().putInt(key, offset);
		ConfigManager.getEditor().apply();
	}
}
