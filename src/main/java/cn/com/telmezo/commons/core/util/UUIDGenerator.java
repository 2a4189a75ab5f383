/*
 * Generates random identifiers with an optional prefix, and in main turns a JSON array of areas
 * into one multi-row SQL INSERT that links each area to its parent areas. main parses the array
 * into Area objects and indexes them by name. For each area it then resolves the names in its
 * parent text to ids, writing the id path, the last parent as owner and the area itself into one
 * row. Rows with a parent name that cannot be found are reported on standard output and dropped
 * before the finished statement is printed.
 */
package cn.com.telmezo.commons.core.util;

import com.alibaba.dubbo.common.utils.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UUIDGenerator {
	
	public static String generate(String prev) {
		return generate(prev, false);
	}
	
	/**
	 * A non-empty prefix is joined to the random part with a hyphen, so ord gives ord- followed by
	 * the id; an empty prefix returns the id alone.
	 */
	public static String generate(String prev, boolean linked) {
		if (linked) {
			return StringUtils.isEmpty(prev) ? UUID.randomUUID().linked().toString() : (prev + '-' + UUID.randomUUID().linked().toString());
		} else {
			return StringUtils.isEmpty(prev) ? UUID.randomUUID().toString() : (prev + '-' + UUID.randomUUID().toString());
		}
	}
	
	/**
	 * Setters trim name and parent and return this for chaining; Gson fills the fields directly,
	 * so main trims the parent text itself.
	 */
	public static class Area {
		private String id;
		private String name;
		private String parent;
		
		public String getId() {
			return id;
		}
		public Area setId(String id) {
			this.id = id;
			return this;
		}
		public String getName() {
			return name;
		}
		public Area setName(String name) {
			this.name = StringUtils.trim(name);
			return this;
		}
		public String getParent() {
			return parent;
		}
		public Area setParent(String parent) {
			this.parent = StringUtils.trim(parent);
			return this;
		}
	}
	
	public static void main(String[] args) throws IOException {
		String[] readLines = IOUtils.readLines(new File("d:/temp.json"));
		Gson gson = new Gson();
		List<Area> areas = gson.fromJson(readLines[0], new TypeToken<List<Area>>(){}.getType()); 
		// A later area with the same name replaces an earlier one, so parent names resolve to the
		// last match.
		Map<String, Area> nameAreaMap = new HashMap<>();
		for (Area area : areas) {
			nameAreaMap.put(area.getName(), area);
		}
		
		StringBuilder sb=new StringBuilder();
	    sb.append("INSERT INTO `tour_basic_db`.`tour_basic_area_link`");
	    sb.append("(`id_`,");
	    sb.append("`version_`,");
	    sb.append("`tenant_`,");
	    sb.append("`created_`,");
	    sb.append("`created_millisecond`,");
	    sb.append("`creator_`,");
	    sb.append("`creator_business_unit_dpt_fullpath`,");
	    sb.append("`creator_business_unit_dpt_id`,");
	    sb.append("`creator_dpt_fullpath`,");
	    sb.append("`creator_dpt_id`,");
	    sb.append("`fullpath_`,");
	    sb.append("`link_type`,");
	    sb.append("`owner_area_name`,");
	    sb.append("`self_area_id`,");
	    sb.append("`self_area_name`,");
	    sb.append("`owner_area_id`)");
	    sb.append("VALUES");
	    int len = areas.size();
	    for (int i = 0; i < len; i++) {
	    	Area area = areas.get(i);
	    	if (StringUtils.isEmpty(StringUtils.trim(area.getParent()))) {
				continue;
			}
	    	List<String> parentAreas = StringUtils.split(StringUtils.trim(area.getParent()));
			if (parentAreas.size() == 0) {
				continue;
			}
	    	// Rows are separated by commas; a row whose parent is not found is cut back to here.
	    	int rowStart = sb.length();
	    	// The first row follows VALUES, whose last character is not a closing parenthesis, so
	    	// only later rows get a leading comma.
	    	sb.append(sb.charAt(rowStart - 1) == ')' ? ",(" : "(");
	    	sb.append("'',");
	    	sb.append("0,");
	    	sb.append("'',");
	    	sb.append("'"+DateUtils.formatDateString(new Date(), "yyyy-MM-dd HH:mm:ss")+"',");
	    	sb.append(new Date().getTime()+",");
	    	sb.append("'00000000000000000000',");
	    	sb.append("'00000000000000000000/',");
	    	sb.append("'00000000000000000000',");
	    	sb.append("'00000000000000000000/',");
	    	sb.append("'00000000000000000000',");
	    	sb.append("'");
	    	Area	lastParentArea	=	null;
			boolean error=false;
	    	// Each resolved parent id is followed by a slash, so ids 11 and 12 give the path
	    	// 11/12/; the loop goes on after a miss so that every unknown name is printed.
	    	for (int j = 0; j < parentAreas.size(); j++) {
	    		Area parentArea = nameAreaMap.get(parentAreas.get(j));
	    		try {
	    			sb.append(parentArea.getId()+"/");
				} catch (NullPointerException e) {
					// 上级区域按名称找不到时输出并跳过该行
					System.out.println(area.getName()+":"+parentAreas.get(j));
					error=true;    				
	    		}
	    		// The last name in the parent list becomes the owner area of the row.
	    		if (j == parentAreas.size() - 1) {
	    			lastParentArea	=	parentArea;
	    		}
			}
	    	if(!error){
	    	sb.append("',");
			sb.append("1,");
			sb.append("'"+lastParentArea.getName()+"',");
	    	sb.append("'"+area.getId()+"',");
	    	sb.append("'"+area.getName()+"',");
	    	sb.append("'"+lastParentArea.getId()+"'");
	    	sb.append(")");
	    	} else {
	    		sb.setLength(rowStart);
	    	}
	    }
	    // If every area was skipped, the statement ends in VALUES;.
	    sb.append(";");
	    System.out.println(sb.toString());
	}
}
