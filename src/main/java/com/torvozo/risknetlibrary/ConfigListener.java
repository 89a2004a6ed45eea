package com.torvozo.risknetlibrary;

public interface ConfigListener {
	String getType();
	void onConfigReady();
}
