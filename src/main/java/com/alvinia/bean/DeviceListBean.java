/*
 * Reply listing bound devices, each in the bind reply's shape.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 设备列表
 */
public class DeviceListBean extends ResponeBase {

	public List<AddDeviceBean.AddDeviceData> data;
}
