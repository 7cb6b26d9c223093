/*
 * Declares the callbacks a map view provides, which the client calls to set the zoom and centre,
 * register a domain's fixed points and moving GPS devices, report fetched GPS data, closed GPS
 * objects and errors, and handle taps on locus points, vehicles and fixed devices.
 */
package client;

import common.GpsdataInfo;

public interface Emap {
	/**
	 * 重置缩放值,一般为地图开始时
	 */
	void setZoom(int zoom);

	/**
	 * 重置中心坐标值,一般存储客户设置的中心坐标
	 */
	void setCenter(float lon, float lat);

	void onGpsClosed(GPS gps);

	/**
	 * 取到gps里面最外的点坐标
	 * 判断gps是不是在最外点的范围内
	 */
	boolean isOutofMap(float lon, float lat);	
	
	/**
	 * Same bounds test as the overload above, taking a GPS record instead of raw longitude and
	 * latitude.
	 */
	boolean isOutofMap(GpsdataInfo gpsdataInfo);
	
	/**
	 * 最外点在初始化时(设置最大经度与最大纬度)添加,由域添加入
	 * 再最外点的边,要依据缩放的情况计算
	 * 上下左右中距标记点的距离
	 * 设备标记点的上下左右取最外点
	 * 不做移动的监视
	 */
	void addOneDomain_fixPoint(DomainNode v);

	/**
	 * 域资源里面,requestGpsdatas()里面最外点,在初始化时(设置最大经度与最大纬度)添加
	 * 再最外点的边,要依据缩放的情况计算
	 * 上下左右中距标记点的距离
	 * 正在走动/gps位置变化的gps设备标记点的上下左右取最外点
	 */
	void addOneDomain_gps(DomainNode v);

	/**
	 * 设备点的标记点应尽量减少开销,不需要名字,只需要地址就可以
	 * 标记点有不同,目前只有两种,移动中的,和静止中的
	 * 保持一个轨迹的超时时间(间隔slot),(超时时间(slot)值为标记点的集合的size值,size/slot的值为真正的超时时间)
	 * 前面移动的点会走出目前的线,最后成几个
	 * 不能超过3个
	 */
	void onGpsdatasFetched(GPS parent);

	/**
	 * Tap handlers return a boolean to the caller, and the implementation decides what true means.
	 */
	boolean onLocusPointTaped(GpsdataInfo g);

	void seeError(int resultCode, int theCaller);

	boolean onVehicleTaped(GPS v);

	boolean onFixedPointTaped(PeerUnit peerUnit);

	void lockGpsObject(GPS v, boolean lock);

	void showLocus(GPS v, boolean show);

	void cleanAll();

}
