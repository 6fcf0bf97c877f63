/*
 * Exposes a Spring bean as a service whose callable methods are found by reflection. The
 * constructor scans the bean once and collects the interfaces it implements directly that carry
 * both the managed and wsdlName annotations. It wraps each wsdlName-annotated method of those
 * interfaces with its parameter descriptions and stores the wrapper under the method's lowercased
 * name. getMethod lowercases its argument the same way, so lookups ignore case.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.service.MethodWrapper;
import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;
import com.solbevo.vdi.vlsi.rest.service.ServiceWrapper;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class VlsiServiceWrapper implements ServiceWrapper {

    private static final Logger log = Logger.getLogger(VlsiServiceWrapper.class);

    private String beanName;

    private ApplicationContext springCtx;

    /**
     * Keyed by lowercased method name; filled in the constructor and only read afterwards.
     */
    private Map<String, MethodWrapper> methodMap;

    public VlsiServiceWrapper(String name, ApplicationContext ctx) {
        this.methodMap = new HashMap<>();
        this.beanName = name;
        this.springCtx = ctx;
        buildMethodMap();

    }

    @Override
    public Object getServiceObject() {

        // Looks the bean up by name on each call rather than holding a reference.
        return springCtx.getBean(beanName);
    }

    /*
     * Get the service object and find all the managed interfaces annotated with "managed" and "wsdlName"
     */
    private List<Class<?>> getManagedInterfaces() {
        Object obj = getServiceObject();
        if (obj == null) {
            log.error("Could not find Object for service " + beanName);
            return null;
        }
        List<Class<?>> interfaceList = new ArrayList<>();
        // get the interfaces for service object
        Class<?>[] interfaces = obj.getClass().getInterfaces();
        if (interfaces == null) {
            log.warn("The service " + beanName + " does not implement any interfaces");
            return null;
        }
        for (Class<?> inter : interfaces) {
            // Both annotations are required; an interface with only one of them is ignored.
            if (inter.getAnnotation(managed.class) != null &&
                inter.getAnnotation(wsdlName.class) != null) {
                interfaceList.add(inter);
                if (log.isDebugEnabled()) {
                    log.debug("The service " + beanName + "implements managed interface " + inter.getName());
                }
            }
        }
        return interfaceList;
    }

    /*
     * For the given interface class, find all the public standard method that annotated with "wsdlName"
     */
    private List<Method> getWsdlMethod(Class<?> ManagedInterface) {

        if (ManagedInterface == null) {
            return null;
        }

        List<Method> methodList = new ArrayList<>();
        // getMethods includes public methods inherited from superinterfaces, so annotated methods
        // of a parent interface are picked up too.
        Method[] methods = ManagedInterface.getMethods();
        if (methods.length == 0 ) {
            log.warn("The interface " + ManagedInterface.getName() + "does not implement any methods");
            return null;
        }
        for (Method method: methods ) {
            if (method.getAnnotation(wsdlName.class) != null) {
                methodList.add(method);
                log.trace("Add method " + method.getName() + "to service " + beanName);

            }
        }
        return methodList;
    }
    
    /*
     * For the given method, find all the parameter types of it.
     * 1. The last parameter is not a request input and is skipped
     * 2. The optional parameters will be annotation with "optional"
     * 3. The actual parameter name is annotated with "name"
     */
    private List<ParameterWrapper> getMethodParameterTypes(Method  method) {
        Class<?>[] paramTypes = method.getParameterTypes();
        // With zero or one parameter there is no request input, so null is returned and validate
        // later skips the method.
        if(paramTypes.length <= 1) {
            return null;
        }
        List<ParameterWrapper> parameterTypes = new ArrayList<>();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        // Stops one short of the end, so for a three-parameter method (a, b, c) only a and b get
        // wrappers.
        for(int i=0; i< paramTypes.length -1; i++) {
            boolean isOptional = false;
            // Stays null when no name annotation is present, and the wrapper then carries a null
            // name.
            String paramName = null;
            for(Annotation annotation:paramAnnotations[i]) {
                if(annotation instanceof optional) {
                    isOptional = true;
                }
                if(annotation instanceof name) {
                    paramName = ((name)annotation).value();
                    log.trace(" Service "+beanName+" Method "+ method.getName() + " with parameter "+paramName+" Optional: "+isOptional);  
                }
            }
            parameterTypes.add(new VlsiParameterWrapper(paramTypes[i], paramName, isOptional));
            
        }
        
        return parameterTypes;
    } 
    
    /*
     * For all the methods that annotated with "wsdlName", put them to the method Map
     */
    private void buildMethodMap() {

        List<Class<?>> interfaces = getManagedInterfaces();
        if (interfaces == null) {
            return;
        }
        for (Class<?> managedInterface: interfaces) {
            List<Method> methods = getWsdlMethod(managedInterface);
            if (methods == null) {
                continue;
            }
            for (Method method: methods) {
                // Overloads, or equally named methods across interfaces, share one key, so the
                // last one put replaces the earlier ones.
                methodMap.put(method.getName().toLowerCase(), new VlsiMethodWrapper(method, getMethodParameterTypes(method)));
            }
        }
    }

    @Override
    public MethodWrapper getMethod(String name) {
        // Returns null for an unknown name; a null name throws NullPointerException.
        return methodMap.get(name.toLowerCase());
    }
}
