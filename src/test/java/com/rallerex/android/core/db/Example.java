package com.rallerex.android.core.db;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, with Robolectric as the app: init, two Users, the author's Test.main, then a
 * select by a Criteria. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@org.junit.Test
	public void run() throws Exception {
		DBUtil.init(RuntimeEnvironment.getApplication(), false);
		User ann = new User();
		ann.setName("ann");
		ann.setAge("30");
		DBUtil.getInstance().insert(ann);
		User bob = new User();
		bob.setName("bob");
		bob.setAge("40");
		DBUtil.getInstance().insert(bob);

		Test.main(new String[0]);

		for (User user : DBUtil.getInstance().from(User.class)
				.setCriteria(new Criteria().where("age").greaterThanOrEq(35)).select(User.class)) {
			System.out.println("User " + user.getId() + ": " + user.getName() + ", " + user.getAge());
		}
	}
}
