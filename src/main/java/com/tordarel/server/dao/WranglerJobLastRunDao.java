/*
 * Loads the last-run records for a list of job ids by running one JPQL query once per chunk
 * returned by DaoHelper.splitParameterList and concatenating each chunk's results.
 */
package com.tordarel.server.dao;

import com.tordarel.server.persistent.WranglerJobLastRun;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

public class WranglerJobLastRunDao extends AbstractDao<WranglerJobLastRun> {
    @SuppressWarnings("unchecked")
    public List<WranglerJobLastRun> findByJobIds(List<String> jobIds) {
        List<WranglerJobLastRun> result = new ArrayList<>();
        Query query = getEntityManager().createQuery("SELECT r FROM WranglerJobLastRun r WHERE job_id IN (:jobIds)");
        // query the ids in chunks
        for (List<String> jobIdsGroup: DaoHelper.splitParameterList(jobIds)) {
            // The same Query object is reused, so each call replaces the previous chunk's id list
            // before the next execution.
            query.setParameter("jobIds", jobIdsGroup);
            result.addAll(query.getResultList());
        }
        return result;
    }
}
