/*
 * Serves one connection per handle call: RequestParser reads the request, routes are scanned in
 * list order, and the first pattern matching the path gets the request, directly or through
 * filterChain when set. Handler exceptions become status responses, an unmatched path gets
 * sendNotFound, and closeSocket always ends the connection.
 */
package http.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.http.HttpPathException;
import app.http.NotFoundException;
import parser.RequestParser;
import share.ShareRequestHandler;
import app.io.LogUtil;
import app.io.IoUtils;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class Router {
	public static final Logger LOG = LoggerFactory.getLogger(Router.class);

	// 设置后由它代为调用处理器
	public ShareRequestHandler filterChain;

	public final ArrayList<Route> routes = new ArrayList<>();

	public static class Route {
		public String pathPattern;
		public RequestHandler handler;

		public Route(String pathPattern, RequestHandler handler) {
			this.pathPattern = pathPattern;
			this.handler = handler;
		}
	}

	public static boolean matchesPattern(String pathPattern, String uri) {
		StringBuilder regex = new StringBuilder();
		// 动态匹配路由配置项
		String[] parts = pathPattern.split("/");
		for (int i = 0; i < parts.length; i++) {
			String item = parts[i];
			if (i > 0) regex.append("/");
			if (item.equals("**")) {
				regex.append(".*");
			} else if (item.equals("*") || item.startsWith(":")) { // 路径参数
				regex.append("[^/]+");
			} else if (item.isEmpty()) {
			} else {
				item = Pattern.quote(item);//加了\Q和\E
				regex.append(item);
			}
		}
		// The optional trailing slash lets "/files" and "/files/" hit the same route.
		regex.append("/?");
		pathPattern = "^" + regex + "$";
		return Pattern.compile(pathPattern).matcher(uri).matches();
	}

	public void handle(Socket socket, String prefix) {
			try {
				InputStream inputStream = socket.getInputStream();
				socket.getOutputStream();
				ParsedRequest request = new ParsedRequest(socket);
				HttpResponse response = new HttpResponse(socket);
				// 解析HTTP请求
				request = RequestParser.parseRequest(inputStream, socket, prefix);
				if (request == null) {
					response.sendServerError();
					return;
				}
				// 访问uri
				String uri = request.clientInfo.path;
				RequestHandler handler;
				boolean matched = false;
				response.ranges = request.getRanges();
				// The first match ends the loop, so list order sets precedence; sorting with
				// SortComparator.BY_PATH_LENGTH puts longer patterns first.
				for (Route route : routes) {
					String method = null;
					matched = matchesPattern(route.pathPattern, uri);
					if (matched) {
						// 判断方法
						if (!LogUtil.isBlank(method) && !request.method.equalsIgnoreCase(method)) {
							response.sendStatus(5,"405 Method Not Allowed");
							return;
						}
						// 执行处理流程
						handler =route.handler;
						if (handler != null) {
								try {
									if (this.filterChain != null) {
										this.filterChain.checkAccessAndHandle(request, response, handler);
									} else {
										handler.handle(request, response);
									}
									// 此处判断，是为了防止handler内没有处理，直接返回浏览器问题
									if(!response.finished) response.finish();
								} catch (NotFoundException notFound) {
									// 捕获 NotFoundException 并设置响应状态为 404
									response.sendStatus(4, notFound.getMessage());
									return;
								} catch (HttpPathException redirect) {
									// 捕获 HttpPathException 并设置响应状态为 302，然后重定向到新的页面
									String html = redirect.getMessage();
									response.setHeader("Location", redirect.path);
									response.sendStatus(3, html);
									return;
								} catch (SocketException e) {
									// 这个异常一般是客户端关闭了socket
									return;
								} catch (Exception e) {
									LOG.error("异常 ", e);
									response.sendServerError();
									return;
								}
						}
						break;
					}
				}
				// 未匹配到任何请求处理的接口，就404
			if (!matched) {
				LOG.warn("404错误，地址为：{} IP为：{}", uri, request.getClientIp());
				response.sendNotFound();
			}
		} catch (Exception e) {
			LOG.error("异常 ", e);
		} finally {
			closeSocket(socket);
		}
	}
	public Router(ExecutorService pool) {}
	public Router() {
		Executors.newFixedThreadPool(20);
	}
	public final void closeSocket(Socket socket) {
		try {
			if (socket != null && !socket.isClosed()) {
				// 关闭输出后读尽剩余输入，再关闭socket
				socket.shutdownOutput();
				socket.setSoTimeout(2000);
				InputStream in = socket.getInputStream();
				while (true) {
					if (in.read()==-1) {
						break;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			IoUtils.closeQuietly(socket);
		}
	}
}
