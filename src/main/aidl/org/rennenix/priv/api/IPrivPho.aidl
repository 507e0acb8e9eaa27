package org.rennenix.priv.api;

/**
 * The contacts status service's binder, watched by BGWatchdogService: the tick count rises while the
 * service's worker runs, and askThreadedRestart restarts that worker.
 */
interface IPrivPho {
	int getTickCount();
	void askThreadedRestart();
}
