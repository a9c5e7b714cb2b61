package com.talsaro.sugrcube;

import android.os.Bundle;

/**
 * This interface is for the LiZhi fragments to communicate with
 * the host activity
 */
public interface LiZhiFragmentTransactionListener {
	
	/**
	 * Switch to the page for the given state
	 * @param state child fragment flag
	 * @param bundle to send out data to child fragment
	 */
    void onFragmentTransaction(LiZhiDetailPage.LIZHI_STATE state, Bundle bundle);

}
