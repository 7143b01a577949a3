/*
 * Each tick of the keep-connection timer calls the pool's keepConnection, which sends status
 * requests over free connections to keep them alive.
 */
package org.valtavex.ies.cxARA;

import java.util.TimerTask;

class MyTimerTask extends TimerTask {
    private BMcxARApool myRef;
    
    public MyTimerTask(BMcxARApool ref){
	myRef = ref;
    }

    @Override
    public void run() {
	myRef.keepConnection();
    }

}
