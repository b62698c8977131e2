/*
 * Exposes JPush's JCommonService in this package and adds no behavior.
 */
package red.asd.lmsc.service;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
