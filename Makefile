JDK = $(dir $(realpath $(shell which javac)))..

test:
	mkdir -p target
	g++ -shared -fPIC -Wno-narrowing -I$(JDK)/include -I$(JDK)/include/linux src/main/cpp/srtsender.cpp -o target/libsrtsender.so -lsrt -lrist
	ln -sf $$(g++ -print-file-name=libstdc++.so) target/libc++_shared.so
	LD_LIBRARY_PATH=target mvn test
