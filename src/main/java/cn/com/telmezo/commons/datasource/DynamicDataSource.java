/*
 * Spring routing data source whose lookup key for each connection comes from
 * DynamicDataSourceHolder's current value.
 */
package cn.com.telmezo.commons.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DynamicDataSourceHolder.getDataSouce();
    }

}
