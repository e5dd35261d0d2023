/*
 * Holds one widget's display state: an integer code and count, label and content text, an untyped
 * data payload, four UI flags and a map of extra arguments. Code, count, label, content and
 * argumentMap are protected, so subclasses can reach them directly, while the flags and payload go
 * through the accessors.
 */
package com.brilalix.com.bean;

import java.util.HashMap;
import java.util.Map;

public class WidgetData
{

	protected int code;
	protected int count;
	private boolean isRefresh;
	private boolean isEditModel;
	protected String label; // widget 标签名
	protected String content; // widget 内容
	
	/**
	 * Typed as Object, so callers must cast it back to whatever type they stored.
	 */
	private Object data;
	
	private boolean isBeingEdited;
	private boolean isBusy;
	
	
	/**
	 * Created empty in the constructor and never replaced in this class, so getArgumentMap returns
	 * this same unsynchronized HashMap, which callers fill in place.
	 */
	protected Map<String,Object> argumentMap;
	
	
	public WidgetData()
	{
		this.isRefresh = false;
		this.isEditModel = false;
		this.isBeingEdited = false;
		this.isBusy = false;
		this.argumentMap = new HashMap<String,Object>();
	}
	
	public int getCode()
	{
		return code;
	}
	
	public Map<String,Object> getArgumentMap()
	{
		return this.argumentMap;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public void setCount(int count)
	{
		this.count = count;
	}
	
	public boolean isBeingEdited()
	{
		return isBeingEdited;
	}

	public void setBeingEdited(boolean isBeingEdited)
	{
		this.isBeingEdited = isBeingEdited;
	}

	public boolean isBusy()
	{
		return isBusy;
	}

	public void setBusy(boolean isBusy)
	{
		this.isBusy = isBusy;
	}
	
	public boolean isEditModel()
	{
		return isEditModel;
	}

	public void setEditModel(boolean isEditModel)
	{
		this.isEditModel = isEditModel;
	}
	
	
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean isRefresh()
	{
		return isRefresh;
	}
	
	public void setRefresh(boolean isRefresh)
	{
		this.isRefresh = isRefresh;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
	
	
	
}
