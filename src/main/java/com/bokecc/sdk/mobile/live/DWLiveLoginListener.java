package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

/**
 * This class is a listener set interface to receive the login result.
 */
public interface DWLiveLoginListener {
	/**
	 * login success. 登录成功回调
	 * 
	 * @param templateInfo
	 *            template information of the live streaming room.
	 * @param viewer
	 *            viewer information.
	 * @param roomInfo
	 *            about live streaming room information.
	 * @param publishInfo
	 *            publisher information of the room, null when the login answer has none.
	 */
	void onLogin(TemplateInfo templateInfo, Viewer viewer, RoomInfo roomInfo, PublishInfo publishInfo);

	/**
	 * login exception handling method.登录异常回调
	 * 
	 * @param dwLiveException
	 *            exception handling reference DWLiveException.
	 */
	void onException(DWLiveException dwLiveException);
}
