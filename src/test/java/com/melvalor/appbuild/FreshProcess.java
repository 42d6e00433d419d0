package com.melvalor.appbuild;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Robolectric gives each test a new Application, but the app's singletons (managers, caches) are
 * static and would keep the last test's context and data. This empties them, as a new process would,
 * with the local broadcasts' registry and the chat library's connection listeners.
 */
public final class FreshProcess
{
	private FreshProcess()
	{
	}

	public static void reset() throws Exception
	{
		// The relative path needs the module directory as the working directory.
		reset(new File("target/classes"), "");
		// These listeners are static in the chat library. Left in place, each test's connection
		// would also notify the earlier tests' listeners.
		Field listeners = XMPPConnection.class.getDeclaredField("connectionEstablishedListeners");
		listeners.setAccessible(true);
		((Set<?>) listeners.get(null)).clear();
	}

	private static void reset(File dir, String pkg) throws Exception
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			String name = file.getName();
			if (file.isDirectory())
			{
				reset(file, pkg + name + ".");
			}
			else if (name.endsWith(".class") && (pkg.startsWith("com.melvalor.") || pkg.startsWith("com.wgf.") || pkg.equals("android.support.v4.content.")))
			{
				// false loads the class without running its static initializers, so no singleton
				// is built just to be cleared. The 6 strips ".class".
				Class<?> cls = Class.forName(pkg + name.substring(0, name.length() - 6), false, FreshProcess.class.getClassLoader());
				for (Field field : cls.getDeclaredFields())
				{
					// Only non-final static fields of the class's own type are cleared, the usual
					// singleton field such as SinaWeiBoManager.instance. Statics of other types
					// keep their values.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& field.getType() == cls)
					{
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}
}
