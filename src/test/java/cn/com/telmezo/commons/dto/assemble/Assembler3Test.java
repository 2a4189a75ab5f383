/*
 * Exercises Assembler3, which fills a DTO from one or more sources according to the
 * @AssembleConfig entries on a class registered with AssembleStrategyFactory3. The static block
 * registers five DTO classes for the whole JVM. Each test holds the concrete class it wants on
 * this level, calls assemble or assembleList, and checks the copied values, nested lists and
 * per-type copying. Other tests check the SystemException messages for bad calls and bad
 * configuration. Order is the main source, while Person and plain maps supply the other
 * attributes.
 */
package cn.com.telmezo.commons.dto.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.dto.assemble.annotations.AssembleCollectionElementType;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfig;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfigs;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.vo.Status;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class Assembler3Test {

	/**
	 * Binary name with $ for the nested class, the form Class.getName gives; it must be a constant
	 * to appear in the annotations.
	 */
	private static final String ORDER = "cn.com.telmezo.commons.dto.assemble.Assembler3Test$Order";

	static {
		// register returns the factory, so the five registrations chain; they run once, when the
		// class is loaded.
		AssembleStrategyFactory3.get().register(OrderDto.class).register(NoGetterDto.class)
				.register(NoElementTypeDto.class).register(TwiceDto.class).register(ValuesDto.class);
	}

	public static class Order {
		private final String code;
		/**
		 * An enabled Status here and one draft Status in history give the copy checks something to
		 * compare.
		 */
		private final Status status = new Status().doEnable();
		private final List<ItemDto> items = new ArrayList<>();
		private final List<Status> history = Collections.singletonList(new Status().doDraft());

		public Order(String code, String... itemNames) {
			this.code = code;
			for (String itemName : itemNames) {
				ItemDto item = new ItemDto();
				item.setName(itemName);
				this.items.add(item);
			}
		}

		public String getCode() {
			return this.code;
		}

		public Status getStatus() {
			return this.status;
		}

		public List<ItemDto> getItems() {
			return this.items;
		}

		public ItemDto getFirst() {
			// Throws for an order without items, so any config reading first needs at least one
			// item.
			return this.items.get(0);
		}

		public List<Status> getHistory() {
			return this.history;
		}
	}

	public static class ItemDto {
		private String name;

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@AssembleConfigs({
			// Entries with className read from that source class. The one without a class reads
			// note, which in the tests only the map supplies. items and items.name copy the list
			// and each element's name.
			@AssembleConfig(className = ORDER, dtoAttr = "code"),
			@AssembleConfig(className = ORDER, dtoAttr = "status", srcAttr = "status"),
			@AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.AssembleFixtures$Person", dtoAttr = "customer", srcAttr = "name"),
			@AssembleConfig(dtoAttr = "remark", srcAttr = "note"),
			@AssembleConfig(className = ORDER, dtoAttr = "items"),
			@AssembleConfig(className = ORDER, dtoAttr = "items.name", srcAttr = "items.name"),
			@AssembleConfig(className = ORDER, dtoAttr = "history")
	})
	public static class OrderDto {
		private String code;
		private Status status;
		private String customer;
		private String remark;
		// Names the class built for each copied element; NoElementTypeDto lacks this annotation
		// and is expected to fail.
		@AssembleCollectionElementType(type = ItemDto.class)
		private List<ItemDto> items = new ArrayList<>();
		@AssembleCollectionElementType(type = Status.class)
		private List<Status> history = new ArrayList<>();

		public String getCode() {
			return this.code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public Status getStatus() {
			return this.status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public String getCustomer() {
			return this.customer;
		}

		public void setCustomer(String customer) {
			this.customer = customer;
		}

		public String getRemark() {
			return this.remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public List<ItemDto> getItems() {
			return this.items;
		}

		public void setItems(List<ItemDto> items) {
			this.items = items;
		}

		public List<Status> getHistory() {
			return this.history;
		}

		public void setHistory(List<Status> history) {
			this.history = history;
		}
	}

	/**
	 * Order has no title to read, which the tests expect to be reported.
	 */
	@AssembleConfigs(@AssembleConfig(className = ORDER, dtoAttr = "name", srcAttr = "title"))
	public static class NoGetterDto extends ItemDto {
	}

	@AssembleConfigs(@AssembleConfig(className = ORDER, dtoAttr = "items"))
	public static class NoElementTypeDto {
		private List<ItemDto> items = new ArrayList<>();

		public List<ItemDto> getItems() {
			return this.items;
		}

		public void setItems(List<ItemDto> items) {
			this.items = items;
		}
	}

	@AssembleConfigs({
			// first.name is configured twice, once for Order and once with no class; the tests
			// expect this to be rejected.
			@AssembleConfig(className = ORDER, dtoAttr = "first"),
			@AssembleConfig(className = ORDER, dtoAttr = "first.name", srcAttr = "first.name"),
			@AssembleConfig(dtoAttr = "first.name")
	})
	public static class TwiceDto {
		private ItemDto first;

		public ItemDto getFirst() {
			return this.first;
		}

		public void setFirst(ItemDto first) {
			this.first = first;
		}
	}

	/**
	 * No srcAttr here: the test fills these from map keys of the same names.
	 */
	@AssembleConfigs({ @AssembleConfig(dtoAttr = "paid"), @AssembleConfig(dtoAttr = "grade"), @AssembleConfig(dtoAttr = "at"),
			@AssembleConfig(dtoAttr = "unit"), @AssembleConfig(dtoAttr = "count") })
	public static class ValuesDto {
		private Boolean paid;
		private Character grade;
		private Timestamp at;
		private TimeUnit unit;
		// Starts at 7 so a test can see whether a missing value overwrites it.
		private int count = 7;

		public Boolean getPaid() {
			return this.paid;
		}

		public void setPaid(Boolean paid) {
			this.paid = paid;
		}

		public Character getGrade() {
			return this.grade;
		}

		public void setGrade(Character grade) {
			this.grade = grade;
		}

		public Timestamp getAt() {
			return this.at;
		}

		public void setAt(Timestamp at) {
			this.at = at;
		}

		public TimeUnit getUnit() {
			return this.unit;
		}

		public void setUnit(TimeUnit unit) {
			this.unit = unit;
		}

		public int getCount() {
			return this.count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	@After
	public void clear() {
		// Resets the holder so a type left by a failing test does not reach the next one.
		AssembleTypeHolder.removeAll();
	}

	@Test
	public void assemblesFromSeveralSourcesAndAList() {
		Map<String, Object> map = new HashMap<>();
		map.put("note", "gift");
		Order order = new Order("O1", "pen", "ink");
		AssembleTypeHolder.requireTypeOnThisLevel(OrderDto.class);
		// Three sources of different classes: Order gives code, status, items and history, Person
		// gives customer from its name, and the map gives remark from note.
		OrderDto dto = Assembler3.get().assemble(OrderDto.class, order, new AssembleFixtures.Person("Li"), map);

		assertEquals("O1", dto.getCode());
		assertTrue(dto.getStatus().isEnable());
		// The DTO gets a new Status object, not the order's own; the same holds for each item
		// below.
		assertNotSame(order.getStatus(), dto.getStatus());
		assertEquals("Li", dto.getCustomer());
		assertEquals("gift", dto.getRemark());
		assertEquals(2, dto.getItems().size());
		assertNotSame(order.getItems().get(1), dto.getItems().get(1));
		assertEquals("ink", dto.getItems().get(1).getName());
		assertTrue(dto.getHistory().get(0).isDraft());

		// Collections are taken element by element (an empty one is skipped), the map repeats.
		AssembleTypeHolder.requireTypeOnThisLevel(OrderDto.class);
		// Two orders, an empty list and a map give two DTOs, the second with O2's code and its cup
		// item.
		List<OrderDto> ls = Assembler3.get().assembleList(OrderDto.class, Arrays.asList(order, new Order("O2", "cup")), Collections.emptyList(), map);
		assertEquals(2, ls.size());
		assertEquals("O2", ls.get(1).getCode());
		assertEquals("cup", ls.get(1).getItems().get(0).getName());
		// No Person was passed, so customer stays null.
		assertNull(ls.get(1).getCustomer());
		assertEquals("gift", ls.get(1).getRemark());
	}

	@Test
	public void mainAssemblesTheSampleDtos() {
		Assembler3.main(new String[0]);

		Assemble3TestEntity entity = new Assemble3TestEntity();
		AssembleTypeHolder.requireTypeOnThisLevel(Assemble3TestDto.class);
		// The interface is passed as the config class while the concrete DTO is held, so the
		// result is cast.
		Assemble3TestDto dto = (Assemble3TestDto) Assembler3.get().assemble(Assemble3TestIDto.class, entity);
		assertEquals(entity.getA(), dto.getA());
		assertEquals(entity.getB(), dto.getC());
		assertNull(dto.getChildDto());
		assertEquals(entity.getChildEntity2().getE(), dto.getChildDto2().getE());
		assertEquals(entity.getChildEntity2().getF(), dto.getChildDto2().getG());
		assertEquals(entity.getLs().get(0).getF(), dto.getList().get(0).getG());
	}

	@Test
	public void booleansCharactersTimestampsAndEnumsAreCopiedAsValues() {
		Map<String, Object> map = new HashMap<>();
		map.put("paid", Boolean.TRUE);
		map.put("grade", 'A');
		map.put("at", new Timestamp(1000L));
		map.put("unit", TimeUnit.DAYS);
		// Given as an Integer, the count lands in the int property as 3.
		map.put("count", 3);
		AssembleTypeHolder.requireTypeOnThisLevel(ValuesDto.class);
		ValuesDto dto = Assembler3.get().assemble(ValuesDto.class, map);
		assertEquals(Boolean.TRUE, dto.getPaid());
		assertEquals(Character.valueOf('A'), dto.getGrade());
		assertEquals(new Timestamp(1000L), dto.getAt());
		assertEquals(TimeUnit.DAYS, dto.getUnit());
		assertEquals(3, dto.getCount());
	}

	@Test
	public void aMissingValueLeavesAPrimitivePropertyAsItIs() {
		AssembleTypeHolder.requireTypeOnThisLevel(ValuesDto.class);
		// An empty map leaves count at its starting 7 and paid at null.
		ValuesDto dto = Assembler3.get().assemble(ValuesDto.class, new HashMap<>());
		assertEquals(7, dto.getCount());
		assertNull(dto.getPaid());
	}

	@Test
	public void theTypeIsReadOnceAndEachSourceClassComesOnce() {
		AssembleTypeHolder.requireTypeOnThisLevel(OrderDto.class);
		// The first call uses up the held type, so the second, with none held, returns null.
		assertNotNull(Assembler3.get().assemble(OrderDto.class, new Order("O1")));
		assertNull(Assembler3.get().assemble(OrderDto.class, new Order("O1")));

		AssembleTypeHolder.requireTypeOnThisLevel(OrderDto.class);
		// Two Orders are the same source class twice and are rejected.
		assertFails("装配参数只能包含一种", () -> Assembler3.get().assemble(OrderDto.class, new Order("O1"), new Order("O2")));
		// The held type is gone even though assemble failed.
		assertNull(AssembleTypeHolder.get());
		AssembleTypeHolder.requireTypeOnThisLevel(OrderDto.class);
		// HashMap and TreeMap are different classes yet are rejected together, so both count as
		// the same kind of source.
		assertFails("装配参数只能包含一种", () -> Assembler3.get().assemble(OrderDto.class, new HashMap<>(), new TreeMap<>()));
	}

	@Test
	public void assembleListChecksItsParameters() {
		// A single Order is not a collection.
		assertFails("第一个参数必须是一个集合", () -> Assembler3.get().assembleList(OrderDto.class, new Order("O1")));
		// Lists of size 2 and 1 cannot be paired element by element.
		assertFails("size必须一样", () -> Assembler3.get().assembleList(OrderDto.class,
				Arrays.asList(new Order("O1"), new Order("O2")), Collections.singletonList(new AssembleFixtures.Person("Li"))));
		// Without a held type nothing is built.
		assertTrue(Assembler3.get().assembleList(OrderDto.class, Collections.singletonList(new Order("O1"))).isEmpty());
	}

	@Test
	public void configurationErrorsAreReported() {
		// The static block already registered OrderDto.
		assertFails("重复注册", () -> AssembleStrategyFactory3.get().register(OrderDto.class));
		// Order.class is a source, not a registered DTO class, so no configuration is found.
		assertFails("找不到DTO装配配置", () -> assembleOrderAs(Order.class, OrderDto.class));
		// These DTO classes registered without error in the static block; their mistakes only
		// surface when assemble reads the configuration.
		assertFails("未提供get方法", () -> assembleOrderAs(NoGetterDto.class, NoGetterDto.class));
		assertFails("AssembleCollectionElementType", () -> assembleOrderAs(NoElementTypeDto.class, NoElementTypeDto.class));
		assertFails("只能配置一次", () -> assembleOrderAs(TwiceDto.class, TwiceDto.class));
	}

	@AssembleConfigs(@AssembleConfig(srcAttr = "code"))
	public interface NoDtoAttr {
	}

	@Test
	public void aConfigNeedsItsDtoAttr() {
		// Unlike the cases above, a missing dtoAttr is caught by register itself.
		assertFails("dtoAttr不能为空", () -> AssembleStrategyFactory3.get().register(NoDtoAttr.class));
	}

	private static void assembleOrderAs(Class<?> configClazz, Class<?> requireClazz) {
		// Holds requireClazz, then assembles with configClazz as the key and an order with one
		// item, so getFirst has an element.
		AssembleTypeHolder.requireTypeOnThisLevel(requireClazz);
		Assembler3.get().assemble(configClazz, new Order("O1", "pen"));
	}

	private static void assertFails(String message, ThrowingRunnable runnable) {
		SystemException e = assertThrows(SystemException.class, runnable);
		// The actual message is the assertion's text, so a mismatch shows what was thrown.
		assertTrue(e.getMessage(), e.getMessage().contains(message));
	}
}
