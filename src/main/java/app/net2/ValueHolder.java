/*
 * Holds one object given at construction; the second constructor argument is dropped.
 */
package app.net2;

public class ValueHolder{

	private Object value;
	
	public ValueHolder(Object obj,Object obj_){
		this.value = obj;
	}
	
	public final Object getValue() {
		return this.value;
	}
}
