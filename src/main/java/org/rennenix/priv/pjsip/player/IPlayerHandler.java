/*
 * Contract for starting and stopping playback; both calls may throw
 * SipService.SameThreadException.
 */
package org.rennenix.priv.pjsip.player;

import org.rennenix.priv.service.SipService;

public interface IPlayerHandler
{
	void startPlaying() throws SipService.SameThreadException;
	void stopPlaying() throws SipService.SameThreadException;
}
