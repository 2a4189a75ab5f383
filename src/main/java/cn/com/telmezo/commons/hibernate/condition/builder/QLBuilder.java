/*
 * Assembles a Hibernate-style query string and its bound parameters from fluent clause calls. Each
 * select, from, join, group by and order by call stores a clause item holding its text. The on,
 * with, where and having calls instead return the shared Condition2 and point it at their new
 * item, so conditions chained on it land in that clause. The build methods let each registered
 * plugin edit the items, then join them in clause order into a QLResult. The text after the select
 * clause and the parameter set are cached on the first build, and plugin parameters are kept per
 * thread.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.domain.entity.BaseEntity;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.iam.IamEntity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QLBuilder implements Serializable{
	protected Logger logger=Logger.getLogger(getClass());

	/**
	 * Maps each plugin class to its named parameters, separately for each calling thread and each
	 * builder; addPluginParam fills it and the build methods read it.
	 */
	private ThreadLocal<Map<Class<? extends IQLBuilderPlugin>,Map<String,Object>>> pluginParamThreadLocal=new ThreadLocal<>();
	private static final long serialVersionUID=1L;
	/**
	 * Set by buildNoPlugin and never reset, so later build and countBuild calls on this builder
	 * also skip the plugins.
	 */
	private boolean ignorePlugin=false;

	/**
	 * Created lazily and reused by on, with, where and having; each of those calls only redirects
	 * its currentBuildItemCondition to the new clause item.
	 */
	Condition2 currentCondition;
	private StringBuilder nonSelectClauseContent;
	/**
	 * Null until the first build, then reused: join condition parameters come first in map order,
	 * then where, then having.
	 */
	private ParamPair paramPair;

	private BuildItemSelectClause buildItemSelectClause;
	private BuildItemSelectClause buildItemSelectCountClause;
	private BuildItemFromClause buildItemFromClause;
	private List<BuildItemJoin> buildItemJoinList=new ArrayList<>();
	/**
	 * key: buildItemJoin.getJoinId
	 */
	private Map<String,BuildItemJoinCondition> buildItemJoinConditionMap=new LinkedHashMap<>();
	private BuildItemWhereClause buildItemWhereClause;
	private BuildItemGroupBy buildItemGroupBy;
	private BuildItemHaving buildItemHaving;
	private BuildItemOrderBy buildItemOrderBy;


	/**
	 * Static, so it is shared by every builder; plugins run in the order they were registered.
	 */
	private static List<IQLBuilderPlugin> plugins=new ArrayList<>();

	/**
	 * Keeps at most one plugin per concrete class: a later instance of an already registered class
	 * is ignored and the first one stays; null is ignored too.
	 */
	public static void register(IQLBuilderPlugin plugin){
		if (plugin==null) return;
		for (IQLBuilderPlugin iqlBuilderPlugin : plugins) {
			if (iqlBuilderPlugin.getClass().equals(plugin.getClass())) {
				return ; 
			}
		}
		plugins.add(plugin);
	}



	


	public QLBuilder(){
		this.pluginParamThreadLocal.remove();
	}
	
	/**
	 * Both return the builder unchanged, so the generated text is the same whichever is called.
	 */
	public QLBuilder hql(){
		return this;
	}
	public QLBuilder sql(){
		return this;
	}
	/**
	 * Creates the thread's outer map and the class's inner map on first use; putting the same key
	 * twice for one class overwrites, e.g. "k"=1 then "k"=2 leaves 2.
	 */
	public QLBuilder addPluginParam(Class<? extends IQLBuilderPlugin> pluginClazz,String key,Object value){
		Map<Class<? extends IQLBuilderPlugin>,Map<String,Object>> map= this.pluginParamThreadLocal.get();
		if (map==null) {
			map=new HashMap<>();
			this.pluginParamThreadLocal.set(map);
			Map<String,Object> paramMap=new HashMap<>();
			map.put(pluginClazz, paramMap);
		}
		Map<String,Object> paramMap=map.get(pluginClazz);
		if (paramMap==null) {
			paramMap=new HashMap<>();
			map.put(pluginClazz, paramMap);
		}
		paramMap.put(key, value);
		return this;
	}
	

	/**
	 * Clearing the thread's plugin parameters after building keeps them out of the next build on
	 * this thread. At info level the query and its parameters as JSON are logged; a logging
	 * failure is printed and the result is still returned.
	 */
	public QLResult build(){
		QLResult qlResult=buildInternal(false);
		this.pluginParamThreadLocal.remove();
		if (logger.isInfoEnabled()) {
			try {
				logger.info(qlResult.getQL());
				logger.info(new Gson().toJson(qlResult.getParamPair()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return qlResult;
	}
	/**
	 * Skips plugins for this call and, because the flag stays set, for every later build on this
	 * builder.
	 */
	public QLResult buildNoPlugin(){
		QLResult qlResult=buildInternalNoPlugin(false);
		this.pluginParamThreadLocal.remove();
		if (logger.isInfoEnabled()) {
			try {
				logger.info(qlResult.getQL());
				logger.info(new Gson().toJson(qlResult.getParamPair()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return qlResult;
	}

	/**
	 * Uses the selectCount clause and leaves out order by; unlike build it neither clears the
	 * plugin parameters nor logs.
	 */
	public QLResult countBuild(){
		return buildInternal(true);
	}
	private QLResult buildInternal(boolean count){
		// A query without where() still gets an empty where clause for the plugins to add to; it
		// prints nothing while its condition can be ignored.
		if (buildItemWhereClause==null) {
			buildItemWhereClause=new BuildItemWhereClause();
			buildItemWhereClause.itemContent.append(" where ");
		}
		if (!this.ignorePlugin) {
			for (IQLBuilderPlugin plugin : plugins) {
				// A plugin gets an empty map when the thread has no parameters at all, but null
				// when parameters exist only for other plugin classes; it receives the live items,
				// list and map, so its changes reach the query.
				plugin.plugin(this, pluginParamThreadLocal.get()==null?new HashMap<>():pluginParamThreadLocal.get().get(plugin.getClass()), buildItemSelectClause, buildItemSelectCountClause, buildItemFromClause, buildItemJoinList, buildItemJoinConditionMap, buildItemWhereClause, buildItemGroupBy, buildItemHaving, buildItemOrderBy);
			}
		}
		
		optimizeQL();
		QLResult qlResult=new QLResult();
		// Text after the select clause, up to the order by, is built only on the first build and
		// reused afterwards, so later changes to the builder do not show up in it.
		if (nonSelectClauseContent==null) {
			nonSelectClauseContent=new StringBuilder(256);
			nonSelectClauseContent.append(buildItemFromClause.itemContent);

			// Joins print in call order, each followed by the on or with text and condition stored
			// under its joinId.
			for (int i = 0; i < buildItemJoinList.size(); i++) {
				BuildItemJoin buildItemJoin=buildItemJoinList.get(i);
				nonSelectClauseContent.append(buildItemJoin.itemContent);
				
				BuildItemJoinCondition buildItemJoinCondition=buildItemJoinConditionMap.get(buildItemJoin.getJoinId());
				if (buildItemJoinCondition!=null) {
					nonSelectClauseContent.append(buildItemJoinCondition.itemContent);
					if (buildItemJoinCondition.condition!=null) {
						nonSelectClauseContent.append(buildItemJoinCondition.condition.toStringBuilder());
					}
				}

			}
			// A where whose condition can be ignored, including the default one added above, is
			// left out together with its keyword.
			if (buildItemWhereClause!=null && buildItemWhereClause.condition!=null && !buildItemWhereClause.condition.canIgnore()) {
				nonSelectClauseContent.append(buildItemWhereClause.itemContent);
				nonSelectClauseContent.append(buildItemWhereClause.condition.toStringBuilder());
			}
			
			// Having is printed only inside a group by, so a having without group by never
			// appears.
			if (buildItemGroupBy!=null) {
				nonSelectClauseContent.append(buildItemGroupBy.itemContent);
				if (buildItemHaving!=null && buildItemHaving.condition!=null && !buildItemHaving.condition.canIgnore()) {
					nonSelectClauseContent.append(buildItemHaving.itemContent);
					nonSelectClauseContent.append(buildItemHaving.condition.toStringBuilder());
				}
			
			}
		}
		
		if (paramPair==null) {
			paramPair=new ParamPair();
			for (Map.Entry<String,BuildItemJoinCondition> entry:buildItemJoinConditionMap.entrySet()) {
				BuildItemJoinCondition buildItemJoinCondition=entry.getValue();
				if (buildItemJoinCondition !=null && buildItemJoinCondition.condition!=null && !buildItemJoinCondition.condition.canIgnore()) {
					paramPair.add(buildItemJoinCondition.condition.getParamPair());
				}
			}
			if (buildItemWhereClause!=null && buildItemWhereClause.condition!=null && !buildItemWhereClause.condition.canIgnore()) {
				paramPair.add(buildItemWhereClause.condition.getParamPair());
			}
			if (buildItemHaving!=null && buildItemHaving.condition!=null && !buildItemHaving.condition.canIgnore()) {
				paramPair.add(buildItemHaving.condition.getParamPair());
			}
		}
		//create ql
		StringBuilder ql=new StringBuilder(256);
		// A count build needs selectCount to have been called, and a normal build needs select,
		// since the chosen item is read unchecked.
		if (count) {
			  ql.append(buildItemSelectCountClause.itemContent);
		}else{
			ql.append(buildItemSelectClause.itemContent);
		}
		ql.append(nonSelectClauseContent);
		if (!count && buildItemOrderBy!=null) {
			ql.append(buildItemOrderBy.itemContent);
		}
		qlResult.QL=ql.toString();
		qlResult.paramPair=paramPair;
		return qlResult;
	}
	
	private QLResult buildInternalNoPlugin(boolean count){
		this.ignorePlugin=true;
		return buildInternal(count);
	}
	
	
	
	/**
	 * Has no body, so this call leaves the clause items as they are.
	 */
	private void optimizeQL(){
	}
	
	//select clause----------
	public QLBuilder select(String alias){
		return select(alias,alias);
	}
	/**
	 * select a.xxx from entity a
	 * select t1.aId,t2.aId from (select name as aId from entity1) as t1,(select name as aId from entity1) as t2
	 */
	public QLBuilder select(String attributes,String alias){
		// Each call replaces the previous select item rather than adding to it; the alias list
		// holds the parts StringUtils.split returns for alias.
		buildItemSelectClause=new BuildItemSelectClause();
		buildItemSelectClause.aliasOfSelectClauseList.addAll(StringUtils.split(alias));
		buildItemSelectClause.itemContent.append(" select ");
		buildItemSelectClause.itemContent.append(attributes);
		buildItemSelectClause.itemContent.append(" ");
		return this;
	}
	
	/**
	 * Kept apart from the normal select so one builder can yield both the list query and its count
	 * query.
	 */
	public QLBuilder selectCount(String attributes,String alias){
		buildItemSelectCountClause=new BuildItemSelectClause();
		buildItemSelectCountClause.aliasOfSelectClauseList.addAll(StringUtils.split(alias));
		buildItemSelectCountClause.itemContent.append(" select ");
		buildItemSelectCountClause.itemContent.append(attributes);
		buildItemSelectCountClause.itemContent.append(" ");
		return this;
	}
	
	//"from select"clause
	public <T extends IamEntity> QLBuilder from(Class<T> clazz,String alias){
		// For example from(BaseEntity.class,"a") yields " from " plus the fully qualified class
		// name plus " a "; a later call replaces this item.
		buildItemFromClause=new BuildItemFromClause();
		buildItemFromClause.alias=alias;
		buildItemFromClause.setEntityClazz(clazz);
		buildItemFromClause.itemContent.append(" from ");
		buildItemFromClause.itemContent.append(clazz.getName());
		buildItemFromClause.itemContent.append(" ");
		buildItemFromClause.itemContent.append(alias);
		buildItemFromClause.itemContent.append(" ");
		if (buildItemFromClause==null) {
			throw new SystemException("缺少select子句");
		}
		return this;
	}
	//join clause----------
	public <T extends IamEntity> QLBuilder innerJoin(Class<T> entityClazz,String alias){
		return innerJoin(entityClazz, alias,false);
	}
	public <T extends IamEntity> QLBuilder innerJoin(Class<T> entityClazz,String alias,boolean fetch){
		// The fully qualified class name becomes the entity name in the text.
		return innerJoin(entityClazz,entityClazz.getName(), alias,fetch);
	}
	public <T extends IamEntity> QLBuilder innerJoin(Class<T> entityClazz,String entityName,String alias){
		return innerJoin(entityClazz,entityName, alias,false);
	}
	/**
	 * With fetch the text is e.g. " inner join  fetch Name b ". The first join needs from to be
	 * set, otherwise SystemException; once a join exists further joins are accepted.
	 */
	public <T extends IamEntity> QLBuilder innerJoin(Class<T> entityClazz,String entityName,String alias,boolean fetch){
		BuildItemInnerJoin buildItem=new BuildItemInnerJoin();
		buildItem.alias=alias;
		buildItem.entityClazz=entityClazz;
		buildItem.itemContent.append(" inner join ");
		if (fetch) {
			buildItem.itemContent.append(" fetch ");
			buildItem.fetch=fetch;
		}
		buildItem.itemContent.append(entityName);
		buildItem.itemContent.append(" ");
		buildItem.itemContent.append(alias);
		buildItem.itemContent.append(" ");
		if (buildItemJoinList.size()>0 || buildItemFromClause!=null) {
			buildItemJoinList.add(buildItem);
		}else{
			throw new SystemException("缺少from子句");
		}
		return this;
	}
	public <T extends IamEntity> QLBuilder leftJoin(Class<T> entityClazz,String alias){
		return leftJoin(entityClazz, alias,false);
	}
	public <T extends IamEntity> QLBuilder leftJoin(Class<T> entityClazz,String alias,boolean fetch){
		return leftJoin(entityClazz,entityClazz.getName(), alias,fetch);
	}
	public <T extends IamEntity> QLBuilder leftJoin(Class<T> entityClazz,String entityName,String alias){
		return leftJoin(entityClazz,entityName, alias,false);
	}
	/**
	 * Builds the same text as innerJoin with " left join " as keyword, under the same from rule.
	 */
	public <T extends IamEntity> QLBuilder leftJoin(Class<T> entityClazz,String entityName,String alias,boolean fetch){
		BuildItemLeftJoin buildItem=new BuildItemLeftJoin();
		buildItem.alias=alias;
		buildItem.entityClazz=entityClazz;
		buildItem.itemContent.append(" left join ");
		if (fetch) {
			buildItem.itemContent.append(" fetch ");
			buildItem.fetch=fetch;
		}
		buildItem.itemContent.append(entityName);
		buildItem.itemContent.append(" ");
		buildItem.itemContent.append(alias);
		buildItem.itemContent.append(" ");
		if (buildItemJoinList.size()>0 || buildItemFromClause!=null) {
			buildItemJoinList.add(buildItem);
		}else{
			throw new SystemException("缺少from子句");
		}
		return this;
	}
	public <T extends IamEntity> QLBuilder rightJoin(Class<T> entityClazz,String alias){
		return rightJoin(entityClazz, alias,false);
	}
	public <T extends IamEntity> QLBuilder rightJoin(Class<T> entityClazz,String alias,boolean fetch){
		return rightJoin(entityClazz,entityClazz.getName(), alias,fetch);
	}
	public <T extends IamEntity> QLBuilder rightJoin(Class<T> entityClazz,String entityName,String alias){
		return rightJoin(entityClazz,entityName, alias,false);
	}
	/**
	 * Builds the same text as innerJoin with " right join " as keyword, under the same from rule.
	 */
	public <T extends IamEntity> QLBuilder rightJoin(Class<T> entityClazz,String entityName,String alias,boolean fetch){
		BuildItemRightJoin buildItem=new BuildItemRightJoin();
		buildItem.alias=alias;
		buildItem.entityClazz=entityClazz;
		buildItem.itemContent.append(" right join ");
		if (fetch) {
			buildItem.itemContent.append(" fetch ");
			buildItem.fetch=fetch;
		}
		buildItem.itemContent.append(entityName);
		buildItem.itemContent.append(" ");
		buildItem.itemContent.append(alias);
		buildItem.itemContent.append(" ");
		if (buildItemJoinList.size()>0 || buildItemFromClause!=null) {
			buildItemJoinList.add(buildItem);
		}else{
			throw new SystemException("缺少from子句");
		}
		return this;
	}
	//on--条件
	public Condition2 on(){
		// Attaches its condition to the most recently added join.
		if (currentCondition==null) {
			currentCondition=Condition2.get(this);
		}
		BuildItemOnClause buildItem=new BuildItemOnClause();
		buildItem.condition=currentCondition;
		currentCondition.currentBuildItemCondition=buildItem;
		buildItem.itemContent.append(" on ");
		if (buildItemJoinList.size()==0) {
			throw new SystemException("缺少join子句");
		}
		// Keyed by the last join's id, so a second on or with for that join replaces the first
		// while the LinkedHashMap keeps the key's original position.
		buildItemJoinConditionMap.put(buildItemJoinList.get(buildItemJoinList.size()-1).getJoinId(), buildItem);
		return currentCondition;
	}
	//with--条件
	public Condition2 with(){
		// Works like on but writes " with " before the condition.
		if (currentCondition==null) {
			currentCondition=Condition2.get(this);
		}
		BuildItemWithClause buildItem=new BuildItemWithClause();
		buildItem.condition=currentCondition;
		currentCondition.currentBuildItemCondition=buildItem;
		buildItem.itemContent.append(" with ");
		if (buildItemJoinList.size()==0) {
			throw new SystemException("缺少join子句");
		}
		buildItemJoinConditionMap.put(buildItemJoinList.get(buildItemJoinList.size()-1).getJoinId(), buildItem);
		return currentCondition;
	}
	
	//where clause----------
	public Condition2 where(){
		if (currentCondition==null) {
			currentCondition=Condition2.get(this);
		}
		// Calling where again replaces the earlier where item, yet the same Condition2 object
		// stays attached.
		buildItemWhereClause=new BuildItemWhereClause();
		currentCondition.currentBuildItemCondition=buildItemWhereClause;
		buildItemWhereClause.condition=currentCondition;
		buildItemWhereClause.itemContent.append(" where ");
		// Throws only when there is neither a join nor a from clause.
		if (buildItemJoinList.size()>0) {
			buildItemJoinConditionMap.get(buildItemJoinList.get(buildItemJoinList.size()-1).getJoinId());
		}else if (buildItemFromClause==null) {
			throw new SystemException("缺少from子句");
		}
		return currentCondition;
	}
	//groupby clause----------
	public QLBuilder groupBy(String attributes){
		buildItemGroupBy=new BuildItemGroupBy();
		buildItemGroupBy.itemContent.append(" group by ");
		buildItemGroupBy.itemContent.append(attributes);
		buildItemGroupBy.itemContent.append(" ");
		// groupBy must come before orderBy; otherwise SystemException is thrown.
		if (buildItemOrderBy!=null) {
			throw new SystemException("order by子句应该在group by子句之后");
		}else{
			if (buildItemWhereClause==null) {
				if (buildItemJoinList.size()>0) {
					buildItemJoinConditionMap.get(buildItemJoinList.get(buildItemJoinList.size()-1).getJoinId());
				}else if (buildItemFromClause==null) {
					throw new SystemException("缺少from子句");
				}
			}
		}
		return this;
	}
	//having--条件
	public Condition2 having(){
		if (currentCondition==null) {
			currentCondition=Condition2.get(this);
		}
		buildItemHaving=new BuildItemHaving();
		currentCondition.currentBuildItemCondition=buildItemHaving;
		buildItemHaving.condition=currentCondition;
		buildItemHaving.itemContent.append(" having ");
		// having requires groupBy to have been called first, else SystemException.
		if (buildItemGroupBy==null) {
			throw new SystemException("缺少group by子句");
		}
		return currentCondition;
	}
	
	//order clause----------
	public QLBuilder orderBy(String attributes){
		buildItemOrderBy=new BuildItemOrderBy();
		buildItemOrderBy.itemContent.append(" order by ");
		buildItemOrderBy.itemContent.append(attributes);
		buildItemOrderBy.itemContent.append(" ");
		// The from check runs only when no where, group by or having has been set yet.
		if (buildItemHaving==null && buildItemGroupBy==null && buildItemWhereClause==null) {
			if (buildItemJoinList.size()>0) {
				buildItemJoinConditionMap.get(buildItemJoinList.get(buildItemJoinList.size()-1).getJoinId());
			}else if (buildItemFromClause==null) {
				throw new SystemException("缺少from子句");
			}
		}
		return this;
	}





	/**
	 * Chains every clause type with nested brackets, builds, and prints the query and its
	 * parameters.
	 */
	public static void main(String[] args) {
		QLResult qlResult=new QLBuilder().select("a.name,b.tel", "a,b")
		.from(BaseEntity.class, "a")
		.innerJoin(BaseEntity.class, "b")
		.leftJoin(BaseEntity.class, "c").with()
			.ge("b.id", "c.id", null)
			.lt("c.atrr1", ":param1", 5)
			.end()
		.rightJoin(BaseEntity.class, "d").on()
			.eq("c.id", "d.id", null)
			.or()
			.isNull("d.name2")
		.end()
		.where()
			.isNotNull("b.remark")
			.isNull("c.info")
			.eq("d.name", ":name", null)
			.lt("d.aaa", ":aaa", "param2")
			.leftBracket()
				.leftBracket().lt("d.bbb", ":bbb", "param2").or().lt("d.ccc", ":ccc", "param2").or().lt("d.ddd", ":ddd", null).rightBracket()
				.lt("d.eee", ":eee", "param2")
				.lt("d.fff", ":fff", null)
			.rightBracket()
			.between("a.created", ":start", ":end", new Date(),new Date())
		.end()
		.groupBy("a.ddd,b.ccc")
		.having()
			.gt("count(*)", "1", null)
		.end()
		.orderBy("b.nnn").build();
		
		System.out.println(qlResult.getQL());
		System.out.println(qlResult.getParamPair());
	}

}
