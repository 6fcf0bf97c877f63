/*
 * Classpath scanner whose candidate test accepts every scanned definition, so interfaces and
 * abstract classes also pass once an include filter matches.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;

/**
 * A component provider that provides candidate components from a base package.
 */
class ClassComponentProvider extends ClassPathScanningCandidateComponentProvider {

   public ClassComponentProvider(boolean useDefaultFilters) {
      super(useDefaultFilters);
   }


   @Override
   protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
      // Accepting all lets the type filters alone decide which classes are returned.
      return true;
   }

}
