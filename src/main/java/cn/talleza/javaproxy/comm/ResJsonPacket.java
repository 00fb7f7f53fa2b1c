package cn.talleza.javaproxy.comm;

import net.sf.json.JSONObject;

/**
 * Response envelope. The proxies use 200 for success and 501 for an exception.
 */
public class ResJsonPacket extends JsonPacket{
	//status返回结果状态（true,false）
	boolean status;
	//message返回结果描述
	String message;
	//code返回代码（成功200）
	int code;
	
	String time;
	
	int rowIndex;
	
	int total;

	
	/**
	 * @return the status
	 */
	public boolean getStatus() {
		return status;
	}



	/**
	 * @param status the status to set
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}



	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}



	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}



	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}



	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}



	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}



	/**
	 * @param time the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}



	/**
	 * @return the rowIndex
	 */
	public int getRowIndex() {
		return rowIndex;
	}



	/**
	 * @param rowIndex the rowIndex to set
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}



	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}



	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}



	/**
	 * A packet that is never filled in reads as a failure: status false, code 500.
	 */
	public ResJsonPacket(){
		code=500;
		status=false;
	}
	
	public ResJsonPacket(boolean status,int code,String message){
		this.status=status;
		this.code=code;
		this.message=message;
	}
	
	
	@Override
	public JSONObject toJObject(){
		JSONObject ret=new JSONObject();
		// These keys must match the ones Create reads. rowIndex is written as rowindex.
		ret.accumulate("status", status);
		ret.accumulate("message", message);
		ret.accumulate("code", code);
		ret.accumulate("data", data);
		ret.accumulate("rowindex", rowIndex);
		ret.accumulate("total", total);
		ret.accumulate("time", time);
		
		return ret;
	}
	
	/**
	 * Returns null for null input. status, message and code must be present. time, data, rowindex
	 * and total are optional and keep their defaults when absent.
	 */
	public static ResJsonPacket Create(JSONObject jObject){
		if(jObject==null){
			return(null);
		}
		
		ResJsonPacket ret=new ResJsonPacket();
		ret.setStatus(jObject.getBoolean("status"));
		ret.setMessage(jObject.getString("message"));
		ret.setCode(jObject.getInt("code"));
		
		if(jObject.get("time")!=null)
			ret.setTime(jObject.getString("time"));
		
		// An absent data key sets data to null explicitly.
		if(jObject.get("data")!=null)
			ret.setData(jObject.getJSONObject("data"));
		else
			ret.setData(null);
			
		if(jObject.get("rowindex")!=null)
			ret.setRowIndex(jObject.getInt("rowindex"));
		
		if(jObject.get("total")!=null)
			ret.setTotal(jObject.getInt("total"));
		
		return ret;
	}
}
