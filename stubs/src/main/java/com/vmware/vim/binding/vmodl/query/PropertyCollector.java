// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Reads properties of a server's objects: the objects that the filters' object specs name and
 * reach by their traversals, and, of those, the properties that the property specs give for
 * their types. A result of more objects than the options allow comes in pages, each with the
 * token of the next.
 */
public interface PropertyCollector extends ManagedObject {

   void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> result);

   void continueRetrievePropertiesEx(String token, Future<RetrieveResult> result);

   /**
    * The objects to start from and the properties to read.
    */
   class FilterSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
      public Boolean reportMissingObjectsInResults;

      public FilterSpec() {
      }

      public FilterSpec(PropertySpec[] propSet, ObjectSpec[] objectSet, Boolean reportMissingObjectsInResults) {
         this.propSet = propSet;
         this.objectSet = objectSet;
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }

      @Override
      public String toString() {
         return "FilterSpec{propSet=" + Arrays.toString(propSet) + ", objectSet=" + Arrays.toString(objectSet) + "}";
      }
   }

   /**
    * The property paths to read of the objects of a type and its subtypes.
    */
   class PropertySpec implements Serializable {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public PropertySpec() {
      }

      public PropertySpec(TypeName type, Boolean all, String[] pathSet) {
         this.type = type;
         this.all = all;
         this.pathSet = pathSet;
      }

      @Override
      public String toString() {
         return type + Arrays.toString(pathSet);
      }
   }

   /**
    * An object to start from, whether to leave it out of the result, and the traversals to
    * follow from it.
    */
   class ObjectSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      @Override
      public String toString() {
         return obj + (Boolean.TRUE.equals(skip) ? " (skip)" : "") + Arrays.toString(selectSet);
      }
   }

   /**
    * Refers by name to a traversal spec of the same filter.
    */
   class SelectionSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /**
    * From the objects of a type, follows a reference property path to the objects it names.
    */
   class TraversalSpec extends SelectionSpec {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      @Override
      public String toString() {
         return name + ":" + type + "." + path + Arrays.toString(selectSet);
      }
   }

   class RetrieveOptions implements Serializable {
      private static final long serialVersionUID = 1L;

      public Integer maxObjects;

      public RetrieveOptions(Integer maxObjects) {
         this.maxObjects = maxObjects;
      }
   }

   /**
    * A page of objects, and the token of the next page or null.
    */
   class RetrieveResult implements Serializable {
      private static final long serialVersionUID = 1L;

      public String token;
      public ObjectContent[] objects;
   }

   /**
    * An object's properties, and the paths that could not be read.
    */
   class ObjectContent implements Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;
      public MissingProperty[] missingSet;
   }

   class MissingProperty implements Serializable {
      private static final long serialVersionUID = 1L;

      public String path;
      public Exception fault;
   }
}
