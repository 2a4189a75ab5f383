/*
 * Checks how AssembleTypeHolder passes the requested DTO class from a caller to the service it
 * calls. Beans named *Service are proxied with InvokeInfoInterceptor and then
 * AssembleInfoInterceptor. The tests expect the type a caller sets for the next level to be read
 * by the proxied callee and cleared when that call ends, whether or not the callee used it or
 * threw. The last test drives the holder directly to show that each level keeps a stack.
 */
package cn.com.telmezo.commons.dto.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.Person;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonBrief;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonDto;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonView;
import cn.com.telmezo.commons.interceptor.AssembleInfoInterceptor;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;
import cn.com.telmezo.commons.interceptor.InvokeInfoInterceptor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = AssembleTypeHolderTest.Config.class)
public class AssembleTypeHolderTest {

	public interface PersonService {
		PersonView load(Person person);

		/**
		 * Asks the next level for a brief, then assembles its own held type.
		 */
		PersonView[] loadWithBrief(Person person);

		void ignore(boolean fail);
	}

	public static class InnerPersonService implements PersonService {
		@Override
		public PersonView load(Person person) {
			// Assembles with whatever type this call level holds; with none, the tests expect
			// null.
			return Assembler3.get().assemble(PersonView.class, person);
		}

		@Override
		public PersonView[] loadWithBrief(Person person) {
			return null;
		}

		@Override
		public void ignore(boolean fail) {
			if (fail) {
				throw new IllegalStateException("fail");
			}
		}
	}

	public static class OuterPersonService extends InnerPersonService {
		/**
		 * Two PersonService beans exist, so the field name selects innerService; what is injected
		 * is the proxy, so calls through it pass both interceptors, unlike a call on this.
		 */
		@Autowired
		private PersonService innerService;

		@Override
		public PersonView[] loadWithBrief(Person person) {
			// Sets PersonBrief for the next call level only; this level still holds the caller's
			// PersonDto, which the Assembler2 call below reads.
			AssembleTypeHolder.requireType(PersonBrief.class);
			PersonView brief = this.innerService.load(person);
			return new PersonView[] {Assembler2.get().assemble(person, PersonView.class), brief};
		}
	}

	@Configuration
	public static class Config {
		@Bean
		public InvokeInfoInterceptor invokeInfoInterceptor() {
			return new InvokeInfoInterceptor();
		}

		@Bean
		public AssembleInfoInterceptor assembleInfoInterceptor() {
			return new AssembleInfoInterceptor();
		}

		@Bean
		public BeanNameAutoProxyCreator serviceProxyCreator() {
			BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
			// The pattern matches both outerService and innerService.
			creator.setBeanNames("*Service");
			// The interceptors wrap every method of the matched beans in this order.
			creator.setInterceptorNames("invokeInfoInterceptor", "assembleInfoInterceptor");
			return creator;
		}

		@Bean
		public PersonService outerService() {
			return new OuterPersonService();
		}

		@Bean
		public PersonService innerService() {
			return new InnerPersonService();
		}
	}

	@Autowired
	private PersonService outerService;

	@BeforeClass
	public static void register() {
		// Touching AssembleFixtures runs its static block, which registers PersonView with both
		// factories once per JVM.
		AssembleFixtures.init();
	}

	@After
	public void clear() {
		// Clears whatever a test left behind, including one that failed midway.
		AssembleTypeHolder.removeAll();
	}

	@Test
	public void eachCallLevelReadsTheTypeItsCallerAskedFor() {
		// Trace: the test holds PersonDto for outerService; there Assembler2 builds views[0] as a
		// PersonDto, while the inner proxied call gets PersonBrief and Assembler3 builds views[1].
		AssembleTypeHolder.requireType(PersonDto.class);
		PersonView[] views = this.outerService.loadWithBrief(new Person("Li"));
		assertSame(PersonDto.class, views[0].getClass());
		assertSame(PersonBrief.class, views[1].getClass());
		assertEquals("Li", views[1].getName());
		// Once the outer call returns, nothing is left for a next level and no invocation info
		// remains.
		assertNull(AssembleTypeHolder.getOnNextLevel());
		assertNull(InvokeInfoHolder.get());
	}

	@Test
	public void theTypeIsClearedAfterACallThatDoesNotReadIt() {
		AssembleTypeHolder.requireType(PersonDto.class);
		// ignore never reads the held type, yet the type is gone after the call.
		this.outerService.ignore(false);
		assertNull(AssembleTypeHolder.getOnNextLevel());

		AssembleTypeHolder.requireType(PersonDto.class);
		// A call that throws clears the type just the same.
		assertThrows(IllegalStateException.class, () -> this.outerService.ignore(true));
		assertNull(AssembleTypeHolder.getOnNextLevel());
		// Without a held type the callee builds nothing.
		assertNull(this.outerService.load(new Person("Li")));
	}

	@Test
	public void eachLevelKeepsAStack() {
		// Two types are stacked on this level and one is set for the next.
		AssembleTypeHolder.requireTypeOnThisLevel(PersonDto.class);
		AssembleTypeHolder.requireTypeOnThisLevel(PersonBrief.class);
		AssembleTypeHolder.requireType(PersonView.class);
		assertSame(PersonBrief.class, AssembleTypeHolder.get());
		assertSame(PersonView.class, AssembleTypeHolder.getOnNextLevel());
		// Pops PersonBrief, exposing PersonDto below it.
		AssembleTypeHolder.remove();
		assertSame(PersonDto.class, AssembleTypeHolder.get());
		// Clears only the next level; this level's stack is untouched.
		AssembleTypeHolder.removeNextLevel();
		assertNull(AssembleTypeHolder.getOnNextLevel());
		assertSame(PersonDto.class, AssembleTypeHolder.get());
	}
}
