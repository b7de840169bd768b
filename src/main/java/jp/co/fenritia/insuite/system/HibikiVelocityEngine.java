/*
 * Wraps one Apache Velocity engine that init() configures from a properties file, template
 * directories, an optional toolbox file, the servlet context and the classpath, and then renders
 * templates and VTL strings with it. init() must run first, because getTemplate,
 * getMessageTemplate, evaluate and exists all use the engine field that init() creates.
 * getContext(Map) builds a context over the toolbox tools and also stores it in a per-thread slot,
 * which the static getContext() reads. The static eval and recurse use the singleton Velocity
 * runtime, not this engine.
 */
package jp.co.fenritia.insuite.system;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.velocity.VelocityClasspathLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.apache.velocity.tools.view.ToolboxManager;
import org.apache.velocity.tools.view.XMLToolboxManager;
import org.apache.velocity.tools.view.context.ToolboxContext;
import org.apache.velocity.tools.view.servlet.WebappLoader;

/**
 * Velocity のエンジンを1回初期化し、再利用する。<br/>
 *
 * 以下の手順で利用する。<br/>
 *  1. engine = new HibikiVelocityEngine()<br/>
 *  2. engine.init(properties, toolbox, resources, servletContext, includeClasspath)<br/>
 *  3. VelocityContext context = engine.getContext(parameterMap)<br/>
 *  4. engine.evaluate(context, writer, parseString)<br/>
 *  ...<br/>
 *  5. engine.terminate()<br/>
 *
 */
public class HibikiVelocityEngine {
    private static Log log = LogFactory.getLog(HibikiVelocityEngine.class);

    private VelocityEngine velocityEngine = null;
	private ToolboxManager toolboxManager = null;

	/**
	 * Per-thread current context. Nothing in this class clears it, so it keeps the last context
	 * built on the thread until it is replaced.
	 */
	private static ThreadLocal<VelocityContext> context = new ThreadLocal<VelocityContext>();

	/**
	 * @return VelocityContext
	 */
	public static VelocityContext getContext() {
		return context.get();
	}

	/**
	 * @param ctx VelocityContext
	 */
	public static void setContext(VelocityContext ctx) {
		context.set(ctx);
	}


	/**
	 * 新しいVelocityコンテキストを生成し、ToolboxContextがあればそれをラップする。
	 * 生成したコンテキストはスレッドローカルにも設定される<br/>
	 *
	 * @param parameterMap テンプレートに渡す値マップ
	 * @return
	 */
	public VelocityContext getContext(Map<String, Object> parameterMap) {
		ToolboxContext context = null;
		if (toolboxManager != null) {
			// When there is no toolbox manager, null is passed, which gives a context with no
			// inner context.
			context = (ToolboxContext)toolboxManager.getToolboxContext(null);
		}
		VelocityContext ctx = new VelocityContext(context);
		setParameterMap(ctx, parameterMap);
		setContext(ctx);
		return ctx;
	}

	public Template getTemplate(String template)
		throws Exception {
		return velocityEngine.getTemplate(template);
	}

	/**
	 * メッセージテンプレート取得：MessageTypeに応じたディレクトリから優先的にテンプレートを取得し、無ければ共通のテンプレートを配置したディレクトリから取得<br/>
	 *
	 * @param type MessageType
	 * @param template テンプレート名（VTLはテンプレート置き場の絶対パスで指定。それ以外はhibiki直下のパスが基準）
	 * @return
	 * @throws Exception
	 */
	public Template getMessageTemplate(MessageType type, String template) throws Exception {
		// Search order: the requested type, then DEFAULTS, each tried at the root and under
		// /template. For template a.vm the tries are /<type>/a.vm, /template/<type>/a.vm, then the
		// same two paths for DEFAULTS. DEFAULTS is added only once, even when it was the requested
		// type.
		List<MessageType> types = Lists.newArrayList();
		types.add(type);
		if (!MessageType.DEFAULTS.equals(type)) {
			types.add(MessageType.DEFAULTS);
		}

		for (MessageType _type : types) {
			for (String dir : new String[] { "", "/template" }) {
				String path = String.format("%s/%s/%s", dir, _type, template);
				if (velocityEngine.templateExists(path)) {
					return velocityEngine.getTemplate(path);
				}
			}
		}

		// When no candidate exists, the plain name goes to the engine, so an unknown name fails in
		// the engine's own lookup.
		return velocityEngine.getTemplate(template);
	}

	/**
	 * 指定した文字列をVelocity処理して出力
	 * @param context VelocityContext
	 * @param out Writer
	 * @throws Exception
	 */
	public void evaluate(Context context, Writer out, String template) throws Exception {
		String logTag = "HibikiVelocityEngine.evaluate()";
		velocityEngine.evaluate(context, out, logTag, template);
	}


	/**
	 * 指定したリソースの存在をチェックします
	 *
	 * @param resource
	 * @return
	 */
	public boolean exists(String resource) {
		return velocityEngine.templateExists(resource);
	}


	/**
	 * 初期化<br/>
	 * @throws Exception
	 */
	public void init(File properties, File toolbox, final File[] resources, ServletContext context, boolean includeClasspath) throws Exception {
		// velocity.properties ファイルを読み込む
		final Properties props = new Properties();

		// A missing or unreadable properties file is only logged, and the engine then starts with
		// just the settings added below.
		try {
            InputStream is = null;
            try {
            	is = FileUtil.getSafeInputStream(properties);
	            props.load(is);
            } finally {
            	if (is != null) {
            		is.close();
            	}
            }
        } catch (final Exception e) {
            log.warn(null, e);
        }

        final StringBuilder loaders = new StringBuilder("file");
		// These settings override the same keys from the file. resources must not be null; their
		// paths are joined with commas, so directories a and b give a,b.
		props.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
		String[] _resources = new String[resources.length];
		for (int i = 0; i < resources.length; i++) {
			_resources[i] = resources[i].getPath();
		}
        props.setProperty("file.resource.loader.path", StringUtils.join(_resources, ","));
        props.setProperty("file.resource.loader.cache", "true");
        // modificationCheckIntervalに1以上の値を設定すると、ファイルの変更をある一定間隔（単位は秒）ごとにチェックするようになる
        props.setProperty("file.resource.loader.modificationCheckInterval", "2");

        // Loaders are listed in the order file, webapp, class, and that order decides which copy
        // wins when the same name exists in more than one place.
        if (context != null) {
	        loaders.append(",webapp");
			props.setProperty("webapp.resource.loader.class", WebappLoader.class.getName());
        }

        if (includeClasspath) {
	        loaders.append(",class");
			props.setProperty("class.resource.loader.class", VelocityClasspathLoader.class.getName());
        }

		props.setProperty("resource.loader", loaders.toString());

		// Velocity Tools Viewパッケージ内のpull属性ではなく
		// toolboxとしてツールをアタッチする場合は以下の１行が必要
		if (toolbox.exists()) {
			XMLToolboxManager manager = new XMLToolboxManager();
			FileInputStream is = new FileInputStream(toolbox);
			try {
				manager.load(is);
				toolboxManager = manager;
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		// velocityEngine の初期化
		velocityEngine = new VelocityEngine();
		// Stored before engine init because the loaders are created during init. The webapp loader
		// reads the servlet context from this attribute.
		velocityEngine.setApplicationAttribute(ServletContext.class.getName(), context);
        try {
			// An engine init failure is only logged, and init() then returns normally.
			velocityEngine.init(props);
        } catch (final Exception e) {
            log.error(null, e);
        }

    }


	/**
	 * velocityEngineのエンジン終了<br/>
	 */
	public void terminate() {
		// 何もしない
	}


	public static String eval(Context ctx, String vtl) throws Exception {
		String LOG_TAG = "HibikiVelocityEngine.eval()";
		StringWriter sw = new StringWriter();
		// Returns null when Velocity reports that the evaluation failed.
		boolean success = Velocity.evaluate(ctx, sw, LOG_TAG, vtl);
		if (success) {
			return sw.toString();
		} else {
			return null;
		}
	}

	/**
	 * ${hoge${foo}}のようなネストした変数定義や、文字列の中に${foo}があり${foo}の中身が${bar}である場合など
	 * 再帰的にVTLの解釈を行う<br/>
	 *
	 * @param ctx
	 * @param vtl
	 * @return
	 * @throws Exception
	 */
	public static String recurse(Context ctx, String vtl)  throws Exception {
		String result = eval(ctx, vtl);

		// Stops when a pass fails or returns the same text. With foo="${bar}" and bar="x",
		// "${foo}" becomes "${bar}", then "x", then "x" again, so "x" is returned.
		if (result == null || result.equals(vtl)) {
			return result;
		} else {
			return recurse(ctx, result);
		}
	}

	/**
	 * パラメータマップの値をVelocityコンテキスト内に配置<br/>
	 * @param ctx
	 * @param map
	 */
	private void setParameterMap(Context ctx, Map<String, Object> map) {
		// A null map adds nothing. If putting one key fails, it is logged and the remaining keys
		// are still put.
		if (map != null) {
			for (String key: map.keySet()) {
				try {
					ctx.put(key, map.get(key));
				} catch (Exception e) {
					log.error("failed to set parameter " + key, e);
				}
			}
		}
	}

}
