package com.vmware.srm.client.infrastructure.related;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.util.Collection;

/**
 * Provides collection of related entities for a given entity.
 *
 * <B>@param</B> T the type of the entity for which to return related entities.
 * <B>@param</B> U the type of the related entities.
 */
public interface RelatedObjectsProvider<T, U> {
   /**
    * Returns elements that are related to the provided entity.
    *
    * @param entity
    *           the entity for which to return related elements.
    * @return the related entities
    */
   Promise<? extends Collection<U>> getRelatedObjects(T entity);
}
