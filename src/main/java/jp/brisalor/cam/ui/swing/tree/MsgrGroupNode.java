/*
 * Group node that keeps its own copy of the name and converts between names wrapped in 「」 and bare
 * ones.
 */
package jp.brisalor.cam.ui.swing.tree;

public class MsgrGroupNode extends GroupNode
{
	String originName;
	public MsgrGroupNode()
	{
	}
	public MsgrGroupNode(String name)
	{
		super(name);
		originName = name;
	}
	public void setName(String name)
	{
		super.setName(name);
		originName = name;
	}

	public void removeUser(String userid)
	{
		super.removeUser(userid);
	}
	/**
	 * Removes every bracket character and stores the result back into name, so 「dev」 becomes dev.
	 */
	public String getMsgrGroupName()
	{
		if(name != null)
		{
			name = name.replace("「", "");
			name = name.replace("」", "");
		}
		return name;
	}
	/**
	 * Adds only a missing bracket: dev gives 「dev」, and null gives 「」.
	 */
	public String getInternalName(String _name)
	{
		if(_name == null)
			_name = "";
		if(!_name.startsWith("「"))
			_name = "「" + _name;
		if(!_name.endsWith("」"))
			_name = _name + "」";
		return _name;
	}
}
