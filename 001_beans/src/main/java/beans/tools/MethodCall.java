package beans.tools;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;

public class MethodCall {

	private Vector<Object> defineFunction;

    public Vector<Object> getDefineFunction() {
        return defineFunction;
    }

    public void setDefineFunction(Vector<Object> defineFunction) {
        this.defineFunction = defineFunction;
    }

    /**
     * Layout of the vector: index 0 target object, index 1 method name, then the arguments in
     * order.
     */
    public void setFunction(Object obj, String name, Object... args) {
		defineFunction = new Vector<Object>();
		defineFunction.add(obj);
		defineFunction.add(name);
		if (args != null)
			for (Object o: args) {
				defineFunction.add(o);
			} 
	}
	
	
	public void setFunction(Object obj, String name) {
		defineFunction = new Vector<Object>();
		defineFunction.add(obj);
		defineFunction.add(name);
	}
	
	/**
	 * Gespeicherten Methodenaufruf per Reflection ausführen
	 * */
	@SuppressWarnings("unchecked")
	public void execFunction() {
		if (defineFunction == null) return;
		if (defineFunction.size() < 2) return;
		Object obj = defineFunction.get(0);
		String funcName = (String)defineFunction.get(1);
		Vector<Class> argTypes = new Vector<Class>();
		Vector<Object> args = new Vector<Object>();
		if (defineFunction.size() > 2)
		for(int i = 2 ; i < defineFunction.size(); i++) {
			// A null argument keeps its place; its type is left open (null).
			argTypes.add(defineFunction.get(i) == null ? null : defineFunction.get(i).getClass());
			args.add(defineFunction.get(i));
		}
		// Funktionsaufruf
		try {
			// The public method (also inherited) of that name whose parameters take the arguments:
			// a supertype, an interface or the primitive of a wrapper, and null for any object.
			Class<?>[] types = argTypes.toArray((Class<Object>[]) new Class<?>[argTypes.size()]);
			Method method = Arrays.stream(obj.getClass().getMethods())
					.filter(m -> m.getName().equals(funcName) && ClassUtils.isAssignable(types, m.getParameterTypes(), true))
					.findFirst().orElseThrow(() -> new NoSuchMethodException(funcName));
			method.invoke(obj, args.toArray());
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Clearing makes each stored call run at most once.
		defineFunction = null;
	}

	
}
