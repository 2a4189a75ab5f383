/*
 * For each process variable named debookMoneyForChannel, prints the orderId variable of the same
 * process instance, the instance id and the amount. The amount is stored as serialized bytes in
 * the byte-array table and deserialized into a BigDecimal.
 */
package cn.com.telmezo.commons.util;

import cn.com.telmezo.commons.core.util.Functions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Test {

	public static void main(String[] args) throws ClassNotFoundException, SQLException {
		// Loading the driver class registers it with DriverManager before getConnection is called.
		Class.forName("com.mysql.jdbc.Driver");
		// The connection comes from the system properties jdbc.url, jdbc.user and jdbc.password;
		// without them it goes to this machine.
		Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url", "jdbc:mysql://127.0.0.1:3306/tour_affair_db?useUnicode=true&characterEncoding=UTF-8&useSSL=false"), System.getProperty("jdbc.user", "root"), System.getProperty("jdbc.password", ""));
		try {
			StringBuilder sb = new StringBuilder(128);
			sb.append("SELECT v2.TEXT_, v.PROC_INST_ID_, b.BYTES_ FROM tour_affair_db.act_ru_variable v");
			sb.append(" inner join act_ge_bytearray b on v.BYTEARRAY_ID_ = b.ID_");
			// The inner joins drop any variable whose bytes row or orderId variable is missing.
			sb.append(" inner join tour_affair_db.act_ru_variable v2 on v.PROC_INST_ID_ = v2.PROC_INST_ID_ and v2.NAME_ = 'orderId'");
			sb.append(" where v.NAME_ = 'debookMoneyForChannel'");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				String orderId = resultSet.getString(1);
				// getLong gives 0 when the column is SQL NULL.
				Long processInstanceId = resultSet.getLong(2);
				byte[] b = resultSet.getBytes(3);
				BigDecimal money = Functions.deserialize(BigDecimal.class, b);
				System.out.println("=====" + orderId + "==" +processInstanceId + "==" + money.toString() + "=====");
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
}
