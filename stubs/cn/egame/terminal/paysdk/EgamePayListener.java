/*
 * Stand-in for the Egame payment SDK's listener, which can't be had here: the callbacks that
 * EgameIAPManager takes.
 */
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener
{
    void paySuccess(Map<String, String> payInfoMap);

    void payFailed(Map<String, String> payInfoMap, int errorCode);

    void payCancel(Map<String, String> payInfoMap);
}
