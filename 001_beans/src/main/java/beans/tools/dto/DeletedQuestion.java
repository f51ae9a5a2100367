/*
 * Mutable holder for a question's name, category id and XML text, with plain getters and setters.
 */
package beans.tools.dto;

public class DeletedQuestion {
	private String name;
	private Integer categoryId;
	private String xml;

	public String getName()       {return this.name;}
	public Integer getCategoryId(){return this.categoryId;}
	public String getXml()        {return this.xml;}

	public void setName(String name)              {this.name = name;}
	public void setCategoryId(Integer categoryId) {this.categoryId = categoryId;}
	public void setXml(String xml)                {this.xml = xml;}

	/**
	 * Takes all three values unchecked; as there is no other constructor, callers must supply each
	 * one, with null allowed.
	 */
	public DeletedQuestion(String name, Integer categoryId, String xml ) {
		super();
		this.name = name;
		this.categoryId = categoryId;
		this.xml = xml;
	}
}
