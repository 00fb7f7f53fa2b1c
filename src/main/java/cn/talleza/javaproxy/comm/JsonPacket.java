package cn.talleza.javaproxy.comm;

import net.sf.json.JSONObject;

public abstract class JsonPacket {
	//data返回数据
	JSONObject data;

	/**
	 * @return the data
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(JSONObject data) {
		this.data = data;
	}

	public abstract JSONObject toJObject();
}
