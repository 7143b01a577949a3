/*
 * Each tick of the cleanup timer calls the pool's cleanupConnection; iniPool schedules this only
 * when cleanup is enabled.
 */
package org.valtavex.ies.cxARA;

import java.util.TimerTask;

class MyCleanupTask extends TimerTask {
    private BMcxARApool myRef;
    
    public MyCleanupTask(BMcxARApool ref){
	myRef = ref;
    }

    @Override
    public void run() {
	myRef.cleanupConnection();
    }

}
